/*
 * AdManager wraps the caller's listener in one of its own for each show.
 */
package ads.interstitial

/**
 * Called when an interstitial is dismissed or fails to show.
 */
interface AdClosedListener {
    fun onAdClosed()
}
