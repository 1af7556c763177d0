/*
 * Loads one app open ad at a time, shows it over an activity and reports each outcome through the
 * listener given at construction. loadAd starts a request unless one is pending or a fresh ad is
 * held. Its callback stores the ad with its load time, or on failure retries up to a
 * remote-configured count. showAd either tells the listener to skip or wait and triggers a reload,
 * or shows the held ad; dismissing that ad or failing to show it clears it and loads the next one.
 */
package ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Build
import app.ads.banner.AdBannerSizer
import app.ads.banner.AdPlacement
import analytics.AnalyticsLogger
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Calendar

/**
 * Utility class for loading and showing app open ads.
 */
class AppOpenAdManager(private val listener: AppOpenAdManagerListener) {


    /**
     * Null while no ad is loaded, while a load is pending, and after a shown ad is dismissed or
     * fails to show.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isLoading = false
    private var lastLoadTime = 0L
    /**
     * Set just before show and cleared in the full-screen callback, so showAd calls made during
     * display return at once.
     */
    private var isShowing = false

    /**
     * Retries spent in the current failure streak; reset on success, on a network error and once
     * the configured maximum is reached.
     */
    private var retryCount = 0

    /**
     * While an ad is held, exactly one of this and isAdExpired is true, and isFresh decides which.
     */
    private val isAdAvailable: Boolean
        get() = appOpenAd != null && isFresh

    private val isAdExpired: Boolean
        get() = appOpenAd != null && !isFresh

    /**
     * The age limit is 4 * 3600 * 1000 = 14,400,000 ms, so an ad loaded at time T stays fresh
     * until T + 14,400,000.
     */
    private val isFresh: Boolean
        get() = Calendar.getInstance().timeInMillis - lastLoadTime < 4 * 3600 * 1000L // for 4 hours

    /**
     * Request an ad.
     */
    fun loadAd(context: Context) {
        if (isLoading || isAdAvailable) {
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }

        isLoading = true
        // Drops any expired ad, so isAdExpired turns false while the new request is pending.
        appOpenAd = null

        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            context,
            context.resources.getString(R.string.admob_app_open),
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    AnalyticsLogger.logEvent(
                        "AM_AppOpenAdLoaded",
                        "AM_AppOpenAdLoaded",
                        "AM_AppOpenAdLoaded",
                        "AM_AppOpenAdLoaded"
                    )
                    lastLoadTime = Calendar.getInstance().timeInMillis
                    appOpenAd = ad
                    isLoading = false
                    retryCount = 0
                    listener.onAdLoaded()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AnalyticsLogger.logEvent(
                        "AM_AppOpenAdLoadFailed",
                        "AM_AppOpenAdLoadFailed",
                        "AM_AppOpenAdLoadFailed",
                        "AM_AppOpenAdLoadFailed_" + adError.message
                    )
                    isLoading = false
                    // Network errors end this attempt without a retry and reset
                    // the counter; the next loadAd call starts over.
                    if (AdBannerSizer.isNetworkError(context, adError)) {
                        AnalyticsLogger.logEvent(
                            "AM_AppOpenAdLoadFailed_NetworkError",
                            "AM_AppOpenAdLoadFailed_NetworkError",
                            "AM_AppOpenAdLoadFailed_NetworkError",
                            "AM_AppOpenAdLoadFailed_NetworkError"
                        )
                        retryCount = 0
                        return
                    }

                    // With a maximum of 2, failures go: retryCount 0→1 with a reload, then 1→2
                    // with a reload, and the third failure resets it to 0 and stops.
                    if (retryCount < RemoteConfigHelper.getAdRetryMaxCount(AdPlacement.APP_OPEN)) {
                        AnalyticsLogger.logEvent(
                            "AM_AppOpenAdLoadFailed_Retry",
                            "AM_AppOpenAdLoadFailed_Retry",
                            "AM_AppOpenAdLoadFailed_Retry",
                            "AM_AppOpenAdLoadFailed_Retry"
                        )
                        // isLoading was cleared above, so the recursive loadAd passes its guard
                        // and sends a new request.
                        retryCount++
                        loadAd(context)
                        return
                    } else {
                        retryCount = 0
                    }
                }
            })
    }

    /**
     * Shows ad.
     */
    fun showAd(activity: Activity) {
        if (isShowing) {
            return
        }

        // Matches the early return in loadAd, so on these versions no ad ever loads and each call
        // ends in onAdSkipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AnalyticsLogger.logEvent(
                "AM_AppOpenAdUnsupportedAVersion",
                "AM_AppOpenAdUnsupportedAVersion",
                "AM_AppOpenAdUnsupportedAVersion",
                "AM_AppOpenAdUnsupportedAVersion"
            )
            listener.onAdSkipped()
            return
        }

        // Both branches let the listener move on (or wait, for an expired ad when remote config
        // enables it) and start a load for the next call.
        if (!isAdAvailable) {
            if (isAdExpired) {
                AnalyticsLogger.logEvent(
                    "AM_AppOpenAdExpired",
                    "AM_AppOpenAdExpired",
                    "AM_AppOpenAdExpired",
                    "AM_AppOpenAdExpired"
                )
                if (RemoteConfigHelper.isAmAppOpenAdWaitForLoad) {
                    listener.onAdWaitForLoad()
                } else {
                    listener.onAdSkipped()
                }
                loadAd(activity)
            } else {
                listener.onAdSkipped()
                loadAd(activity)
            }

            return
        }

        // Dismissal and show failure are handled alike: the used ad is released, the guard is
        // cleared, the listener is told to continue and the next ad is requested.
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowing = false
                listener.onAdSkipped()
                loadAd(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                isShowing = false
                listener.onAdSkipped()
                loadAd(activity)
            }

            override fun onAdShowedFullScreenContent() {
            }
        }
        isShowing = true
        appOpenAd?.show(activity)
    }
}
