/*
 * Lifecycle contract for a banner ad held in a container; the companion's create returns a
 * BannerAdPresenter.
 */
package ads.banner

import android.app.Activity
import android.view.ViewGroup

interface BannerAdHandle {
    companion object BannerAdFactory {
        fun create(activity: Activity, containerView: ViewGroup): BannerAdHandle {
            return BannerAdPresenter(activity, containerView)
        }
    }

    fun onResume()
    fun onPause()
    fun onDestroy()

    fun hasAdView(): Boolean
}
