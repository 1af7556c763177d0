// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the market's entry point.
// Billing is not reached: remove-ads answers unpaid, and only a test's own call sets it purchased.
package com.selrivio.inappmarket

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.selrivio.inappmarket.data.entity.IAMClient
import com.selrivio.inappmarket.data.entity.IAMClientCallback
import com.selrivio.inappmarket.data.entity.IAMDataRefreshCallback
import com.selrivio.inappmarket.data.entity.IAMServerTimeCallback
import com.selrivio.inappmarket.data.entity.IAMStoreViewCallback
import com.selrivio.inappmarket.data.local.IAMPrefDao
import com.selrivio.inappmarket.ui.store.IAMView
import java.util.Calendar

class SelriVioIAMSDK private constructor(
    private val context: Context,
    private val clientCallback: IAMClientCallback,
) {
    private val refreshCallbacks = linkedMapOf<String, IAMDataRefreshCallback>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** False until a test's own call sets it; setting it tells the registered screens. */
    var isRemoveAdsPurchased: Boolean = false
        set(value) {
            field = value
            notifyDataRefreshed()
        }

    fun insertDefaultIamProductList(context: Context, json: String) {
        IAMPrefDao.setBooleanValue(context, KEY_DEFAULT_PRODUCTS_INSERTED, true)
        notifyDataRefreshed()
    }

    /** One callback per screen; registering again under the same screen replaces it. */
    fun registerIAMDataRefreshCallback(screen: String, callback: IAMDataRefreshCallback) {
        refreshCallbacks[screen] = callback
    }

    fun showRemoveAdsPopupView(
        activity: Activity,
        rootView: ViewGroup,
        callback: IAMStoreViewCallback,
        popupType: Int,
        source: String,
    ): Boolean {
        if (isRemoveAdsPurchased || activity.isFinishing) return false
        show(rootView, IAMView(activity, "Remove Ads", "Play every puzzle without ads.", theme(), callback))
        return true
    }

    /** Shown at most once a calendar day (device time). */
    fun showDailyRewardsPopupView(activity: Activity, rootView: ViewGroup, callback: IAMStoreViewCallback): Boolean {
        if (activity.isFinishing) return false
        val today = Calendar.getInstance().let { it.get(Calendar.YEAR) * 1000L + it.get(Calendar.DAY_OF_YEAR) }
        if (IAMPrefDao.getLongValue(context, KEY_DAILY_REWARDS_DAY) == today) return false
        IAMPrefDao.setLongValue(context, KEY_DAILY_REWARDS_DAY, today)
        show(rootView, IAMView(activity, "Daily Rewards", "Come back every day for a new reward.", theme(), callback))
        return true
    }

    /** Asks the host for the server time; the answer goes to the callback. */
    fun fetchServerTime(callback: IAMServerTimeCallback) {
        clientCallback.fetchServerTime(callback)
    }

    private fun theme() = try {
        clientCallback.sdkTheme()
    } catch (e: Exception) {
        clientCallback.logException(SelriVioIAMSDK::class.java.simpleName, e)
        null
    }

    private fun show(rootView: ViewGroup, view: IAMView) {
        rootView.removeAllViews()
        rootView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun notifyDataRefreshed() {
        mainHandler.post { refreshCallbacks.values.toList().forEach { it.onDataRefreshed() } }
    }

    companion object {
        private const val KEY_DEFAULT_PRODUCTS_INSERTED = "is_default_iam_products_inserted_v2"
        private const val KEY_DAILY_REWARDS_DAY = "daily_rewards_popup_day"

        private var instance: SelriVioIAMSDK? = null

        /** initCallback: this app passes null; webClientId is for sign-in, which is not reached. */
        @JvmStatic
        fun initSDK(
            context: Context,
            client: IAMClient,
            clientCallback: IAMClientCallback,
            initCallback: Any?,
            webClientId: String,
        ) {
            instance = SelriVioIAMSDK(context.applicationContext, clientCallback)
        }

        @JvmStatic
        fun getInstance(): SelriVioIAMSDK? = instance
    }
}
