// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback: events of a
// full-screen ad (app-open, interstitial, rewarded).
package com.google.android.gms.ads

/**
 * Lacks onAdClicked and onAdImpression, which the SDK's callback also has.
 */
abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
