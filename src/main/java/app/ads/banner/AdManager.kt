/*
 * Keeps all ad state in one process-wide object: a banner per activity, one interstitial handle, a
 * lazily built AppOpenAdManager and one rewarded ad with a retry counter. Results go back through
 * listener fields. The interstitial and rewarded listeners each serve one request and are cleared
 * when read, so set them right before the show they are for. adsRemoved is read from
 * InAppMarketManager on every access, so a purchase applies from the next call.
 */
package app.ads.banner

import ads.RewardedAdListener
import ads.appopen.AppOpenAdManager
import ads.appopen.AppOpenAdManagerListener
import ads.banner.BannerAdHandle
import ads.interstitial.AdClosedListener
import ads.interstitial.InterstitialAdHandle
import analytics.AnalyticsLogger
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.monetization.InAppMarketManager
import app.storage.ImageLoader
import appopen.AppOpenAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.view.activity.BaseActivity
import com.selrivio.water.sort.puzzle.view.activity.BaseGameActivity
import listener.DismissListener

/**
 * The screens' one entry to ads: banners per activity, one shared interstitial, the app-open ad and
 * one rewarded ad. Nothing is loaded or shown once remove-ads is purchased.
 */
object AdManager {

    /** Each screen's banner with the container it fills. */
    private val banners = HashMap<Activity, Pair<BannerAdHandle, ViewGroup>>()

    /**
     * Replaced, not reloaded: loadInterstitialAd creates a new handle whenever the current one is
     * neither loaded nor loading.
     */
    private var interstitial: InterstitialAdHandle? = null
    /**
     * Taken and cleared by showInterstitialAd; it stays set until a show, and that next show calls
     * it.
     */
    private var adClosedListener: AdClosedListener? = null

    /**
     * Never cleared here, so the last listener set hears every later app-open event.
     */
    private var appOpenListener: AppOpenAdListener? = null
    /**
     * Built on first use by resume or showAppOpenAd; its callbacks read appOpenListener when they
     * fire, so they reach whichever listener is current then.
     */
    private val appOpenAdManager by lazy {
        AppOpenAdManager(object : AppOpenAdManagerListener {
            override fun onAdLoaded() {
                appOpenListener?.onAdLoaded()
            }

            // No ad shows now, or a shown one has ended: the overlay goes.
            override fun onAdSkipped() {
                appOpenListener?.onAdHidden()
                appOpenListener?.onAdClosed()
            }

            // The overlay stays up; onAdLoaded lets the Application show the ad once it is in.
            override fun onAdWaitForLoad() {
            }
        })
    }

    /**
     * Set by a successful load and cleared by showRewardedAd before the show, so one ad is shown
     * at most once.
     */
    private var rewardedAd: RewardedAd? = null
    private var rewardedListener: RewardedAdListener? = null
    private var rewardedRetryCount = 0

    val isRewardedAdLoaded: Boolean
        get() = rewardedAd != null

    /**
     * Set before RewardedAd.load and cleared in both callbacks, blocking a second concurrent load.
     */
    var isRewardedAdLoading = false
        private set

    private val adsRemoved: Boolean
        get() = InAppMarketManager.isRemoveAdsPurchased()

    fun getInstance(): AdManager = this

    // ---------------------------------------------------------------------------------------------
    // Banners
    // ---------------------------------------------------------------------------------------------

    /**
     * Builds a new banner in the container, replacing this activity's previous one.
     */
    fun showBannerAd(activity: Activity, container: ViewGroup) {
        // The old banner is destroyed before the remove-ads check, so a call after a purchase
        // still tears it down before hiding the container.
        banners.remove(activity)?.first?.onDestroy()
        if (adsRemoved) {
            container.visibility = View.GONE
            return
        }
        // Keyed by activity, so a screen holds at most one banner; the entry stays until
        // destroyBanner or the next showBannerAd for that activity.
        banners[activity] = Pair(BannerAdHandle.create(activity, container), container)
    }

    fun pause() {
        banners.values.forEach { it.first.onPause() }
    }

    /**
     * Resumes the banners and preloads the app-open ad for the next return to the app.
     */
    fun resume() {
        banners.values.forEach { it.first.onResume() }
        // The app-open load uses the application, not the resumed activity, as its context.
        if (!adsRemoved && RemoteConfigHelper.canShowAppOpenAd) {
            appOpenAdManager.loadAd(SelriVioApplication.instance)
        }
    }

    /**
     * Destroys the banners of activities that are going away; with hideContainer their containers
     * are emptied and hidden too.
     */
    fun destroyBanner(hideContainer: Boolean) {
        // Collected into a list first because removing from the map while iterating its keys would
        // throw ConcurrentModificationException. An activity that is only changing configuration
        // loses its banner too.
        val gone = banners.keys.filter { it.isFinishing || it.isDestroyed || it.isChangingConfigurations }
        gone.forEach { activity ->
            val (handle, container) = banners.remove(activity)!!
            handle.onDestroy()
            if (hideContainer) {
                container.removeAllViews()
                container.visibility = View.GONE
            }
        }
    }

    /** Called from every screen's onDestroy. */
    fun release() = destroyBanner(false)

    // ---------------------------------------------------------------------------------------------
    // Interstitial
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts a new interstitial unless one is loaded or loading; a handle loads only once, so a
     * shown or failed one is replaced.
     */
    fun loadInterstitialAd(activity: Activity) {
        if (adsRemoved) return
        val current = interstitial
        if (current != null && (current.isLoaded() || current.isLoading())) return
        // Built on the application context, so the handle does not reference the activity.
        interstitial = InterstitialAdHandle.create(activity.applicationContext)
    }

    fun isInterstitialReady(): Boolean = !adsRemoved && interstitial?.isLoaded() == true

    /** The listener hears the close of the next interstitial shown, once. */
    fun setAdClosedListener(listener: AdClosedListener) {
        adClosedListener = listener
    }

    /**
     * Shows the loaded interstitial; without one nothing happens and no listener is called. Once it
     * closes on a game screen that stays open, the next one is loaded.
     */
    fun showInterstitialAd(activity: Activity) {
        if (adsRemoved) return
        // Taken before checking for an ad, so with no interstitial the caller's listener is
        // dropped without being called.
        val listener = adClosedListener.also { adClosedListener = null }
        // The wrapper holds this show's listener, so a later setAdClosedListener cannot redirect
        // this close.
        interstitial?.setListener(object : AdClosedListener {
            override fun onAdClosed() {
                listener?.onAdClosed()
                // Only a game screen that stays open reloads here; other screens get no automatic
                // reload from the close.
                if (activity is BaseGameActivity && !activity.isFinishing) loadInterstitialAd(activity)
            }
        })
        interstitial?.show(activity)
    }

    fun getInterstitialAd(): ResumeInterstitial = ResumeInterstitial

    /**
     * The interstitial Home shows on resume.
     */
    object ResumeInterstitial {
        /**
         * Shows the loaded interstitial and reports true once it closes; without one it starts a
         * load for a later resume and reports false at once.
         */
        fun show(activity: Activity, container: ViewGroup, onClosed: (Boolean) -> Unit) {
            // isInterstitialReady includes the remove-ads check, so with ads removed the else
            // branch reports false and its load returns at once.
            if (isInterstitialReady()) {
                // Set right before showInterstitialAd, which takes it, so it answers exactly this
                // show.
                setAdClosedListener(object : AdClosedListener {
                    override fun onAdClosed() {
                        onClosed(true)
                    }
                })
                showInterstitialAd(activity)
            } else {
                loadInterstitialAd(activity)
                // Reported synchronously, before show returns, so the caller must handle the
                // callback inside the call.
                onClosed(false)
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // App-open ad
    // ---------------------------------------------------------------------------------------------

    fun setAdListener(listener: AppOpenAdListener) {
        appOpenListener = listener
    }

    /**
     * Shows the app-open ad over the activity's overlay; without ads the overlay is hidden at once.
     */
    fun showAppOpenAd(activity: BaseActivity) {
        // Only onAdHidden runs here, not onAdClosed as on the skipped path.
        if (adsRemoved || !RemoteConfigHelper.canShowAppOpenAd) {
            appOpenListener?.onAdHidden()
            return
        }
        appOpenAdManager.showAd(activity)
    }

    // ---------------------------------------------------------------------------------------------
    // Rewarded ad
    // ---------------------------------------------------------------------------------------------

    /** The listener serves one request: it is dropped once the ad is shown or the load fails. */
    fun setAdListener(listener: RewardedAdListener) {
        rewardedListener = listener
    }

    /**
     * Loads one rewarded ad unless one is loaded or loading. Failures retry as the other ads do:
     * network errors (isNetworkError) end at once, others reload up to the remote-config maximum.
     */
    fun loadRewardedAd(activity: Activity) {
        // Also returns when an ad is already loaded, so a second call after success does not
        // notify the listener.
        if (adsRemoved || isRewardedAdLoading || rewardedAd != null) return
        val context = activity.applicationContext
        isRewardedAdLoading = true
        RewardedAd.load(
            context,
            context.getString(R.string.admob_rewarded),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    isRewardedAdLoading = false
                    rewardedRetryCount = 0
                    rewardedAd = ad
                    AnalyticsLogger.logEvent("AM_RewardedAdLoaded", "AM_RewardedAdLoaded", "AM_RewardedAdLoaded")
                    rewardedListener?.onRewardedAdLoaded()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Cleared before the retry so the recursive loadRewardedAd passes its
                    // isRewardedAdLoading guard.
                    isRewardedAdLoading = false
                    AnalyticsLogger.logEvent(
                        "AM_RewardedAdLoadFailed",
                        "AM_RewardedAdLoadFailed",
                        "AM_RewardedAdLoadFailed_" + adError.code
                    )
                    // With a maximum of 2, the first two non-network failures retry (count 1, then
                    // 2) and the third reaches the listener; a network error reaches it at once.
                    if (!AdBannerSizer.isNetworkError(context, adError)
                        && rewardedRetryCount < RemoteConfigHelper.getAdRetryMaxCount(AdPlacement.REWARD)
                    ) {
                        rewardedRetryCount++
                        loadRewardedAd(activity)
                        return
                    }
                    rewardedRetryCount = 0
                    // Taken and cleared before the call, so it hears this failure once and nothing
                    // from later loads.
                    rewardedListener.also { rewardedListener = null }?.onRewardedAdLoadFailed(adError.message)
                }
            })
    }

    /**
     * Shows the loaded rewarded ad; the listener set now hears of the reward and the close, and no
     * later load.
     */
    fun showRewardedAd(activity: Activity) {
        // Taken even when no ad is loaded, so a failed show also ends this listener's request.
        val listener = rewardedListener.also { rewardedListener = null }
        val ad = rewardedAd
        if (ad == null) {
            listener?.onRewardedAdShowFailed("No rewarded ad loaded")
            return
        }
        // Cleared before the show, so isRewardedAdLoaded turns false at once and a repeated call
        // finds no ad instead of showing it twice.
        rewardedAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener?.onRewardedAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                listener?.onRewardedAdShowFailed(adError.message)
            }
        }
        // The reward arrives through its own callback, apart from the close, so a listener can
        // hear the close without a reward.
        ad.show(activity) { listener?.onUserEarnedReward() }
    }

    // ---------------------------------------------------------------------------------------------
    // No-network popup
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds the no-network popup to the container when there is no connection and remote config's
     * show_network_popup is on; the caller makes the container visible. Its close button removes it
     * and calls the listener. Returns whether it was shown.
     */
    fun showDismissablePopup(
        activity: Activity,
        container: ViewGroup,
        listener: DismissListener,
        source: String
    ): Boolean {
        // All three must hold for the popup: ads not removed, no connection and the flag on.
        // Otherwise it returns false and leaves the container untouched.
        if (adsRemoved || ImageLoader.isNetworkConnected(activity)
            || !RemoteConfigHelper.getBoolean("show_network_popup")
        ) {
            return false
        }
        val popup = LayoutInflater.from(activity).inflate(R.layout.popup_no_network, container, false)
        popup.findViewById<View>(R.id.tvNoNetworkClose).setOnClickListener {
            container.removeView(popup)
            listener.onDismiss()
        }
        container.addView(popup)
        // Logged only once the popup is attached; source "Home" gives the label
        // AM_NoNetworkPopupShown_Home.
        AnalyticsLogger.logEvent("AM_NoNetworkPopupShown", source, "AM_NoNetworkPopupShown_$source")
        return true
    }

    /**
     * Shows the no-network popup in the view, hiding the view again before the listener runs; when
     * none is shown the listener is called at once, so the caller goes on.
     */
    fun showNoNetworkAd(
        activity: Activity,
        view: ViewGroup,
        listener: DismissListener,
        source: String
    ): Boolean {
        // The wrapper empties the whole view, not just the popup, before hiding it and calling on.
        val shown = showDismissablePopup(activity, view, object : DismissListener {
            override fun onDismiss() {
                view.removeAllViews()
                view.visibility = View.GONE
                listener.onDismiss()
            }
        }, source)
        if (shown) {
            view.visibility = View.VISIBLE
        } else {
            // With no popup the listener runs synchronously, before the return value reaches the
            // caller.
            listener.onDismiss()
        }
        return shown
    }
}
