/*
 * Wraps the in-app market SDK singleton for the rest of the app. It shows store popups, seeds the
 * default product list from an asset, reports remove-ads state and keeps a monetization score in
 * preferences that moves by remote-config factors. The SDK calls back into the app through the
 * client object built here, which supplies the app version, theme, avatar inventory and server
 * time. Server time is fetched from the database and saved, so later reads of the saved time
 * return it. Each SDK call dereferences the instance with !!, so the SDK must be initialised
 * before any of these methods run.
 */
package app.monetization

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import avatars.AvatarProduct
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.inappmarket.data.entity.IAMClientCallback
import com.selrivio.inappmarket.data.entity.IAMDataRefreshCallback
import com.selrivio.inappmarket.data.entity.IAMInventoryItem
import com.selrivio.inappmarket.data.entity.IAMProductType
import com.selrivio.inappmarket.data.entity.IAMSDKTheme
import com.selrivio.inappmarket.data.entity.IAMServerTimeCallback
import com.selrivio.inappmarket.data.entity.IAMStoreViewCallback
import com.selrivio.inappmarket.data.local.IAMPrefDao
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager
import app.storage.CalendarUtils
import app.storage.FontUtils
import app.storage.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Calendar

object InAppMarketManager {

    private fun queryServerTime(callback: IAMServerTimeCallback?) {
        // Writing ServerValue.TIMESTAMP makes the database fill in its own clock, and the
        // single-value listener then reads that number back. The callback therefore gets server
        // time rather than device time.
        val reference = FirebaseDatabase.getInstance().getReference("server_time")
        reference.setValue(ServerValue.TIMESTAMP)
        reference.addListenerForSingleValueEvent(ServerTimeListener(callback))
    }

    private fun readSavedServerTime(): Long {
        // Returns the value last stored by ServerTimeListener after a successful fetch.
        return PreferenceStore.getLong(SelriVioApplication.instance.applicationContext, "pref_server_time")
    }

    fun showDailyRewardsPopup(activity: Activity, rootView: ViewGroup, callback: IAMStoreViewCallback): Boolean {
        return SelriVioIAMSDK.getInstance()!!.showDailyRewardsPopupView(activity, rootView, callback)
    }

    /**
     * Returns true only when the SDK actually displays the popup. Every earlier gate (purchase,
     * the first 15 minutes, frequency, engagement) returns false without touching preferences.
     */
    fun showRemoveAdsPopupIfDue(activity: Activity, rootView: ViewGroup, callback: IAMStoreViewCallback, source: String): Boolean {
        // Do not show popup if remove ads is already purchased
        if (isRemoveAdsPurchased()) {
            return false
        }

        // Do not show popup within 15 minutes of the first app open
        if (Calendar.getInstance().timeInMillis < (PuzzleManager.getFirstAppOpenTime(activity) + (15 * 60 * 1000))) {
            return false
        }

        var canShow = false
        // If first time, set show popup to true
        val showTime = PreferenceStore.getLong(activity, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        // A stored 0 is treated as never shown, so the frequency check below is skipped.
        if (showTime == 0L) {
            canShow = true
        }

        // Handling frequency: show again only after more than 2 days
        if (showTime > 0) {
            val lastPopupShowCalendar = CalendarUtils.calendarFromMillis(showTime)
            val nowCalendar = Calendar.getInstance()
            // The comparison is strictly greater than 2. A gap that CalendarUtils counts as
            // exactly 2 days still blocks the popup.
            if (CalendarUtils.daysBetween(lastPopupShowCalendar, nowCalendar) > 2) {
                canShow = true
            }
        }

        if (!canShow) {
            return false
        }

        // Show popup once enough puzzles are won OR the user has played on at least 2 days
        val wins = PuzzleDao.getWonPuzzleCount()

        val playDays = PreferenceStore.getInt(activity, "PREF_USER_PLAY_DAYS_COUNT", 0)

        // The wins threshold comes from the remote-config key rate_popup_puzzle_wins. Either that
        // threshold or 2 play days is enough.
        if (wins >= RemoteConfigHelper.getInt("rate_popup_puzzle_wins") || playDays >= 2) {
            if (SelriVioIAMSDK.getInstance()!!.showRemoveAdsPopupView(activity, rootView, callback, 2, source)) {
                // Show time and count are recorded only after the SDK reports a display, so a
                // refused display does not start a new 2-day wait.
                PreferenceStore.putLong(activity, "PREF_REMOVE_ADS_POPUP_SHOW_TIME", Calendar.getInstance().timeInMillis)
                var displayCount = PreferenceStore.getInt(activity, "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT", 0)
                PreferenceStore.putInt(activity, "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT", ++displayCount)
                return true
            }
        }

        return false
    }

    fun createClientCallback(): IAMClientCallback = InAppMarketClient()

    fun addMonetizationScore(context: Context) {
        // There is no upper bound. For example, a score of 50 with a factor of 10 becomes 60.
        PreferenceStore.putInt(context, "pref_user_app_monetization_score", getMonetizationScore(context) + RemoteConfigHelper.monetizationScoreIncreaseFactor)
    }

    fun insertDefaultProducts(context: Context) {
        // Skips the work once the SDK-side flag under is_default_iam_products_inserted_v2 is true.
        if (isDefaultProductsInserted(context)) {
            return
        }

        var json = ""
        try {
            val `is` = context.assets.open("default_iam_products.txt")
            val bufferedReader = BufferedReader(InputStreamReader(`is`, Charset.forName("UTF-8")))
            // Gson parses the asset as a single JSON string value, so the file must hold one
            // quoted string whose content is the product list.
            json = bufferedReader.use { Gson().fromJson(it, String::class.java) }
        } catch (e: Exception) {
            Logger.logException(InAppMarketManager::class.java.simpleName, e)
        } catch (e: OutOfMemoryError) {
            Logger.logException(InAppMarketManager::class.java.simpleName, Exception(e.message))
        }

        // This runs even when reading failed. In that case json keeps its initial value after the
        // failure has been logged.
        SelriVioIAMSDK.getInstance()!!.insertDefaultIamProductList(context, json)
    }

    fun isDefaultProductsInserted(context: Context): Boolean {
        return IAMPrefDao.getBooleanValue(context, "is_default_iam_products_inserted_v2")
    }

    fun isRemoveAdsPurchased(): Boolean {
        return SelriVioIAMSDK.getInstance()!!.isRemoveAdsPurchased
    }

    fun subtractMonetizationScore(context: Context) {
        // Nothing clamps this value, so repeated calls can push the score below zero.
        PreferenceStore.putInt(
            context,
            "pref_user_app_monetization_score",
            getMonetizationScore(context) - RemoteConfigHelper.monetizationScoreDecreaseFactor
        )
    }

    fun registerDataRefreshCallback(screen: String, callback: IAMDataRefreshCallback) {
        SelriVioIAMSDK.getInstance()!!.registerIAMDataRefreshCallback(screen, callback)
    }

    fun showRemoveAdsPopup(activity: Activity, rootView: ViewGroup, callback: IAMStoreViewCallback, popupType: Int, source: String): Boolean {
        return SelriVioIAMSDK.getInstance()!!.showRemoveAdsPopupView(activity, rootView, callback, popupType, source)
    }

    fun getMonetizationScore(context: Context): Int {
        // Falls back to the remote-config initial score when nothing has been stored yet.
        return PreferenceStore.getInt(context, "pref_user_app_monetization_score", RemoteConfigHelper.initialMonetizationScore)
    }

    private class InAppMarketClient : IAMClientCallback {

        /**
         * Reports a fixed version number to the SDK.
         */
        override fun appVersion(): Int = 19

        override fun fetchServerTime(callback: IAMServerTimeCallback?) {
            InAppMarketManager.queryServerTime(callback)
        }

        /**
         * Only AVATARS ids are resolved, through AvatarProduct. Every other product type yields
         * null.
         */
        override fun inventoryItem(productId: String, productType: IAMProductType): IAMInventoryItem? {
            return when (productType) {
                IAMProductType.AVATARS -> {
                    AvatarProduct.getProductById(productId)
                }
                else -> null
            }
        }

        override fun logException(tag: String?, exception: Exception?) {
            // A call with a null tag or a null exception is dropped without logging.
            if (tag != null && exception != null) {
                Logger.logException(tag, exception)
            }
        }

        override fun savedServerTime(): Long {
            return InAppMarketManager.readSavedServerTime()
        }

        override fun sdkTheme(): IAMSDKTheme {
            // Builds a new theme on each call, loading the bold typeface each time.
            return IAMSDKTheme.Builder()
                .btnStoreClose(R.drawable.ic_close)
                .loaderIcon(R.drawable.placeholder)
                .fontTypeface(FontUtils.loadBoldTypeface(SelriVioApplication.instance))
                .build()
        }

        override fun supportedInventoryItemList(productType: IAMProductType): List<IAMInventoryItem?> {
            return when (productType) {
                // Only the AVATARS type has items. Other types get an empty list.
                IAMProductType.AVATARS -> {
                    AvatarProduct.allProducts
                }
                else -> emptyList()
            }
        }
    }

    /**
     * Turns the one-shot database read started by queryServerTime into the SDK callback. The
     * callback may be null, and then results are only saved.
     */
    private class ServerTimeListener(private val callback: IAMServerTimeCallback?) : ValueEventListener {

        override fun onCancelled(error: DatabaseError) {
            // A cancelled read, such as one denied by the database, is reported as a failure.
            callback?.onFail()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            // Only a non-null value is cast to Long, saved and passed on. Otherwise the callback
            // gets onFail.
            if (snapshot.getValue() != null) {
                val context = SelriVioApplication.instance.applicationContext
                // Saving before notifying means readSavedServerTime already returns the new value
                // when onSuccess runs.
                PreferenceStore.putLong(context, "pref_server_time", snapshot.getValue() as Long)
                callback?.onSuccess(snapshot.getValue() as Long)
            } else {
                callback?.onFail()
            }
        }
    }
}
