// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem: what a watched
// rewarded ad grants.
package com.google.android.gms.ads.rewarded

/**
 * Has no amount or type, unlike the SDK's RewardItem.
 */
class RewardItem
