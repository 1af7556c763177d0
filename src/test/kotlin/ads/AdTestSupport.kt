/*
 * Puts AdManager's private fields back by reflection, using their Kotlin field names, after
 * calling AdStandIn.reset.
 */
package ads

import app.ads.banner.AdManager
import com.google.android.gms.ads.AdStandIn

/**
 * AdManager is an object and outlives a test in Robolectric's sandbox, while a test's pending main
 * looper tasks (ad answers) are dropped at its end; this puts its ad state back to "nothing loaded".
 */
object AdTestSupport {
    fun resetAds() {
        AdStandIn.reset()
        set(AdManager, "rewardedAd", null)
        set(AdManager, "isRewardedAdLoading", false)
        set(AdManager, "rewardedRetryCount", 0)
        set(AdManager, "interstitial", null)
        (get(AdManager, "banners") as MutableMap<*, *>).clear()
        // appOpenAdManager$delegate is the backing field of a by lazy property. Reading value
        // creates the manager if it does not exist yet, so its fields can always be reset.
        val appOpen = (get(AdManager, "appOpenAdManager\$delegate") as Lazy<*>).value!!
        set(appOpen, "appOpenAd", null)
        set(appOpen, "isLoading", false)
        set(appOpen, "isShowing", false)
        set(appOpen, "retryCount", 0)
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class; a renamed field throws
     * NoSuchFieldException.
     */
    private fun get(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun set(owner: Any, name: String, value: Any?) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
}
