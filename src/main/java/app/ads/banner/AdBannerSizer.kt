package app.ads.banner

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.Display
import android.view.ViewGroup
import app.storage.ImageLoader
import com.selrivio.water.sort.puzzle.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

internal object AdBannerSizer {

    /**
     * Adaptive banners take the measured adaptive height, while others use the fixed 50dp
     * dimension.
     */
    fun getBannerHeight(
        activity: Activity,
        containerView: ViewGroup,
        adaptiveBanner: Boolean
    ): Int {
        return if (adaptiveBanner) {
            getAdSize(activity, containerView, adaptiveBanner).getHeightInPixels(activity)
        } else {
            activity.resources.getDimensionPixelSize(R.dimen.dimen_50dp)
        }

    }

    fun getAdSize(
        activity: Activity,
        containerView: ViewGroup,
        adaptiveBanner: Boolean
    ): AdSize {
        return if (adaptiveBanner) {
            // Determine the screen width to use for the ad width.
            val display: Display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density: Float = outMetrics.density
            var adWidthPixels: Float = containerView.width.toFloat()
            // The container width is 0 before layout, so the full screen width is used instead.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // The adaptive size API takes dp. For example, 1080 px at density 2.625 gives 411 dp.
            val adWidth = (adWidthPixels / density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
        } else {
            // The standard 320x50 banner.
            AdSize.BANNER
        }
    }

    /**
     * True for a network error, and for an internal error while ImageLoader reports no connection.
     */
    fun isNetworkError(context: Context, adError: AdError): Boolean = adError.code == AdRequest.ERROR_CODE_NETWORK_ERROR
            || (adError.code == AdRequest.ERROR_CODE_INTERNAL_ERROR && !ImageLoader.isNetworkConnected(context))
}
