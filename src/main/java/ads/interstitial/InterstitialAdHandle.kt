/*
 * Contract for a single interstitial ad: the companion returns an InterstitialAdPresenter, which
 * begins loading once it is created.
 */
package ads.interstitial

import android.app.Activity
import android.content.Context

interface InterstitialAdHandle {
    companion object InterstitialAdFactory {
        fun create(context: Context): InterstitialAdHandle {
            return InterstitialAdPresenter(context)
        }
    }
    fun setListener(listener: AdClosedListener)
    fun show(activity: Activity)

    fun isLoaded(): Boolean
    fun isLoading(): Boolean

    fun setTag(tag: String)
}
