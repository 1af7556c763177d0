// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd: a full-screen ad
// that grants one reward item when watched.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() : FullScreenAd() {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = showAd(activity, RewardItem(), listener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // The arguments are ignored; a load succeeds unless AdStandIn was told to fail it.
            AdStandIn.answerLoad({ callback.onAdLoaded(RewardedAd()) }, { callback.onAdFailedToLoad(it) })
        }
    }
}
