/*
 * Fills a container with a single banner ad view and starts loading it as soon as the object is
 * built. setupAdView clears the container, sizes it from the remote adaptive-banner flag, attaches
 * a new ad view with its listener and sends a request. A failed load rebuilds the whole view once,
 * and a successful load re-arms that single retry. The owner forwards activity resume, pause and
 * destroy to whichever view is current.
 */
package ads.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.ads.banner.AdBannerSizer
import analytics.AnalyticsLogger
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class BannerAdPresenter(
    private val activity: Activity,
    private val containerView: ViewGroup,
    private val tag: String = ""
): BannerAdHandle {
    private var adView: AdView? = null
    /**
     * Allows one rebuild per failure streak: the first failure clears this and retries, a second
     * failure in a row only logs, and any successful load sets it back.
     */
    private var retryAllowed = true
    init {
        setupAdView()
    }

    private fun setupAdView() {
        // The container is emptied first, so a rebuild after a failure never leaves the old view
        // beside the new one.
        containerView.visibility = View.VISIBLE
        containerView.removeAllViews()
        adView = AdView(activity)
        adView?.apply {
            val canAdaptiveBanner = RemoteConfigHelper.canShowAdaptiveBannerAd
            val height =
                AdBannerSizer.getBannerHeight(activity, containerView, canAdaptiveBanner)
            // A non-positive height from the sizer leaves the container's layout height unchanged.
            if(height > 0) {
                val params = containerView.layoutParams
                params.height = height
                containerView.layoutParams = params
            }

            // The unit id and size are set before the view is added and the request is made.
            adUnitId = SelriVioApplication.instance.resources.getString(R.string.admob_banner)
            adSize = AdBannerSizer.getAdSize(activity, containerView, canAdaptiveBanner)
            containerView.addView(this)
            adListener = object : AdListener() {
                override fun onAdClicked() {
                    AnalyticsLogger.logEvent(
                        "AM_BannerAdClicked",
                        "AM_BannerAdClicked",
                        "AM_BannerAdClicked",
                        "AM_BannerAdClicked${this@BannerAdPresenter.tag}"
                    )
                }

                override fun onAdClosed() {
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    AnalyticsLogger.logEvent(
                        "AM_BannerAdLoadFailed",
                        "AM_BannerAdLoadFailed",
                        "AM_BannerAdLoadFailed",
                        "AM_BannerAdLoadFailed${this@BannerAdPresenter.tag}" + "_" + loadAdError.code
                    )
                    if(retryAllowed){
                        AnalyticsLogger.logEvent(
                            "AM_BannerAdLoadFailed_Retry",
                            "AM_BannerAdLoadFailed_Retry",
                            "AM_BannerAdLoadFailedRetry",
                            "AM_BannerAdLoadFailed_Retry${this@BannerAdPresenter.tag}"
                        )
                        retryAllowed = false
                        // The old view is destroyed before setupAdView replaces adView with a new
                        // one and removes the old one from the container.
                        adView?.destroy()
                        setupAdView()
                    }
                }

                override fun onAdLoaded() {
                    AnalyticsLogger.logEvent(
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded${this@BannerAdPresenter.tag}"
                    )
                    retryAllowed = true
                }

                override fun onAdOpened() {
                    AnalyticsLogger.logEvent(
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded",
                        "AM_BannerAdLoaded${this@BannerAdPresenter.tag}"
                    )
                }
            }
            val adRequest = AdRequest.Builder().build()
            loadAd(adRequest)
        }
    }


    override fun onResume() {
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
    }

    override fun onDestroy() {
        adView?.destroy()
        adView = null
    }

    /**
     * False only after onDestroy; a rebuild after a failure replaces the view instead of clearing
     * it.
     */
    override fun hasAdView() = adView != null
}
