/*
 * AdManager calls only onAdHidden when app-open ads are off, and onAdHidden then onAdClosed on a
 * skip.
 */
package appopen

/**
 * What AdManager tells the Application about app-open ads: one closed, the overlay can be hidden,
 * one loaded.
 */
interface AppOpenAdListener {
    fun onAdClosed()
    fun onAdHidden()
    fun onAdLoaded()
}
