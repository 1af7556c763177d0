/*
 * Implemented once, inside AdManager, which forwards loaded and skipped to the Application's
 * AppOpenAdListener.
 */
package ads.appopen

/**
 * AppOpenAdManager's answers: an ad loaded, no ad will show now (or a shown one ended), or the
 * caller should wait for the load in progress.
 */
interface AppOpenAdManagerListener {
    fun onAdLoaded()
    fun onAdSkipped()
    fun onAdWaitForLoad()
}
