// Stand-in for the Google Mobile Ads service side (not a Mobile Ads SDK class): every load made by
// the AdView, AppOpenAd, InterstitialAd and RewardedAd stand-ins goes through here. A load answers
// on the main thread with an ad, or with a LoadAdError when a test asked for failures.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

object AdStandIn {
    private var failuresLeft = 0
    private var failureCode = AdRequest.ERROR_CODE_NO_FILL

    /** Number of ad loads requested since the last reset. */
    var loadCount = 0
        private set

    /** Number of full-screen ads shown since the last reset. */
    var showCount = 0
        internal set

    /** Test hook: the next [times] loads fail with [code]. */
    fun failNextLoads(code: Int, times: Int = 1) {
        failureCode = code
        failuresLeft = times
    }

    fun reset() {
        failuresLeft = 0
        loadCount = 0
        showCount = 0
    }

    /** Answers one load on the main thread: [onLoaded] or [onFailed] with the requested error. */
    internal fun answerLoad(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        loadCount++
        val fail = failuresLeft > 0
        if (fail) failuresLeft--
        val code = failureCode
        post {
            if (fail) onFailed(LoadAdError(code, "Ad failed to load (code $code)"))
            else onLoaded()
        }
    }

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
