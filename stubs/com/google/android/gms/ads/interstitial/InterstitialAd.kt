// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd: a
// full-screen ad between screens.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.FullScreenAd

class InterstitialAd private constructor() : FullScreenAd() {

    fun show(activity: Activity) = showAd(activity, null, null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // The context, ad unit id and request are ignored; AdStandIn decides success or
            // failure.
            AdStandIn.answerLoad({ callback.onAdLoaded(InterstitialAd()) }, { callback.onAdFailedToLoad(it) })
        }
    }
}
