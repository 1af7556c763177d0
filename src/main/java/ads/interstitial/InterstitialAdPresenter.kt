/*
 * Loads one interstitial ad at construction and shows it on request, telling an optional listener
 * when the ad closes or fails to show. The load callback stores the ad and attaches
 * InterstitialCallback. On failure it logs, lowers the monetization score for network errors, or
 * retries up to a remote-configured count. Showing the ad clears it and raises the score, so
 * isLoaded turns false after one display and no new load is started here. The tag from setTag is
 * appended to later analytics event names.
 */
package ads.interstitial

import android.app.Activity
import android.content.Context
import app.ads.banner.AdBannerSizer
import app.ads.banner.AdPlacement
import app.monetization.InAppMarketManager
import analytics.AnalyticsLogger
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialAdPresenter(context: Context) : InterstitialAdHandle {

    /**
     * Set by a successful load and cleared by a failed load or once the ad has been shown; show
     * does nothing while it is null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Counts failed attempts since the last success; it goes up with each retry and is reset only
     * when a load succeeds.
     */
    private var retryCount = 0
    private var isLoading = false
    private var listener: AdClosedListener? = null
    private var tag = ""

    init {
        loadAd(context)
    }

    /**
     * The callback captures context and reuses it for retries and for InterstitialCallback.
     */
    private fun loadAd(context: Context) {
        val adRequest = AdRequest.Builder().build()
        val adUnitId = SelriVioApplication.instance.resources.getString(R.string.admob_interstitial)
        InterstitialAd.load(
            context,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoading = false
                    interstitialAd = null
                    AnalyticsLogger.logEvent(
                        "AM_InterstitialAdLoadFailed",
                        "AM_InterstitialAdLoadFailed",
                        "AM_InterstitialAdLoadFailed",
                        "AM_InterstitialAdLoadFailed$tag"
                    )
                    // Network errors lower the monetization score and end without
                    // a retry.
                    if (AdBannerSizer.isNetworkError(context, adError)) {
                        AnalyticsLogger.logEvent(
                            "AM_InterstitialAdLoadFailed_NetworkError",
                            "AM_InterstitialAdLoadFailed_NetworkError",
                            "AM_InterstitialAdLoadFailed_NetworkError",
                            "AM_InterstitialAdLoadFailed_NetworkError$tag"
                        )
                        InAppMarketManager.subtractMonetizationScore(context)
                        return
                    }

                    // With a maximum of 2 and no success, the first and second failures each
                    // trigger one more load, and the third ends the chain with no further request.
                    if (retryCount < RemoteConfigHelper.getAdRetryMaxCount(AdPlacement.INTERSTITIAL)) {
                        AnalyticsLogger.logEvent(
                            "AM_InterstitialAdLoadFailed_Retry",
                            "AM_InterstitialAdLoadFailed_Retry",
                            "AM_InterstitialAdLoadFailed_Retry",
                            "AM_InterstitialAdLoadFailed_Retry$tag"
                        )
                        retryCount++
                        loadAd(context)
                    }
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    isLoading = false
                    retryCount = 0
                    interstitialAd = ad
                    AnalyticsLogger.logEvent(
                        "AM_InterstitialAdLoaded",
                        "AM_InterstitialAdLoaded",
                        "AM_InterstitialAdLoaded",
                        "AM_InterstitialAdLoaded$tag"
                    )
                    // The callback is attached at load time, so a later show reports back through
                    // this presenter.
                    interstitialAd?.fullScreenContentCallback =
                        InterstitialCallback(context)
                }
            })
        // Marks the request as pending for isLoading(); each callback here clears it.
        isLoading = true
    }

    override fun isLoading() = isLoading

    override fun setTag(tag: String) {
        this.tag = tag
    }

    /**
     * Does nothing when no ad is held.
     */
    override fun show(activity: Activity) {
        interstitialAd?.show(activity)
    }

    override fun setListener(listener: AdClosedListener) {
        this.listener = listener
    }

    override fun isLoaded() = interstitialAd != null
    //@formatter:off
    private inner class InterstitialCallback(private val context: Context): FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            AnalyticsLogger.logEvent(
                "AM_InterstitialAdLoadClosed",
                "AM_InterstitialAdLoadClosed",
                "AM_InterstitialAdLoadClosed$tag"
            )
            isLoading = false
            // The listener is optional; with none set, the close goes unreported.
            listener?.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            AnalyticsLogger.logEvent(
                "AM_InterstitialAdFailedToShow",
                "AM_InterstitialAdFailedToShow",
                "AM_InterstitialAdFailedToShow",
                "AM_InterstitialAdFailedToShow$tag" + "_" + adError.code
            )
            isLoading = false
            listener?.onAdClosed()
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            AnalyticsLogger.logEvent(
                "AM_InterstitialAdLoadOpened",
                "AM_InterstitialAdLoadOpened",
                "AM_InterstitialAdLoadOpened$tag"
            )
            isLoading = false
            // Clearing here makes isLoaded false from the moment the ad appears, and this instance
            // does not load a replacement.
            interstitialAd = null
            InAppMarketManager.addMonetizationScore(context)
        }
    }
}
