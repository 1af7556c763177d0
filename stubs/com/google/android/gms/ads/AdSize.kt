// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: a banner size in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {

    fun getHeightInPixels(context: Context): Int =
        (height * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The adaptive height here comes from the width alone (400 dp gives 60; 320 dp gives 48,
     * raised to 50), whereas the SDK's height depends on the device screen.
     */
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        /** An anchored banner as wide as asked, about 15% of that tall within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 15 / 100).coerceIn(50, 90))
    }
}
