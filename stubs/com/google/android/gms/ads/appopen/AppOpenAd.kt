// Stand-in for Google Mobile Ads' com.google.android.gms.ads.appopen.AppOpenAd: a full-screen ad
// shown when the app comes to the foreground.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd private constructor() : FullScreenAd() {

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    fun show(activity: Activity) = showAd(activity, null, null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            // The context, ad unit id and request are ignored; every load is answered by
            // AdStandIn.
            AdStandIn.answerLoad({ callback.onAdLoaded(AppOpenAd()) }, { callback.onAdFailedToLoad(it) })
        }
    }
}
