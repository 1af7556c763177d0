/*
 * One listener hears a load result, then at show either a show failure or an optional reward and
 * the close.
 */
package ads

/**
 * Rewarded-ad events that AdManager reports to the screen that asked for the ad.
 */
interface RewardedAdListener {
    fun onRewardedAdLoaded()
    fun onRewardedAdLoadFailed(errorMessage: String)
    fun onRewardedAdShowFailed(errorMessage: String)
    fun onUserEarnedReward()
    fun onRewardedAdClosed()
}
