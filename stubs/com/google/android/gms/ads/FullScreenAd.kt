// Part of the Google Mobile Ads stand-in (not an SDK class): the shared show behaviour of the
// app-open, interstitial and rewarded stand-ins. show reports shown, then the reward where there is
// one, then dismissed, each on the main thread; an ad shows once, a second show fails.
package com.google.android.gms.ads

import android.app.Activity
import com.google.android.gms.ads.rewarded.RewardItem

abstract class FullScreenAd internal constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    internal fun showAd(activity: Activity, reward: RewardItem?, rewardListener: OnUserEarnedRewardListener?) {
        val callback = fullScreenContentCallback
        if (shown || activity.isFinishing) {
            AdStandIn.post {
                callback?.onAdFailedToShowFullScreenContent(
                    AdError(if (shown) 1 else 4, if (shown) "The ad has already been shown." else "The activity is finishing.")
                )
            }
            return
        }
        shown = true
        AdStandIn.showCount++
        AdStandIn.post {
            callback?.onAdShowedFullScreenContent()
            AdStandIn.post {
                if (reward != null) rewardListener?.onUserEarnedReward(reward)
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }
}
