/*
 * AdManager asks for the rewarded ad's retry limit with REWARD.
 */
package app.ads.banner

/**
 * The kinds of ads; RemoteConfigHelper.getAdRetryMaxCount keys its retry limits on them.
 */
enum class AdPlacement {
    INTERSTITIAL,
    REWARD,
    BANNER,
    APP_OPEN
}
