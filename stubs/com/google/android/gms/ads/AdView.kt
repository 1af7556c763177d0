// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: a banner view. A load answers
// through AdStandIn; a loaded banner shows a plain grey bar with the text "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    /**
     * A load with no ad unit id or size still answers here; the SDK's AdView throws
     * IllegalStateException for that.
     */
    fun loadAd(request: AdRequest) {
        AdStandIn.answerLoad(
            onLoaded = {
                if (!isDestroyed) {
                    isLoaded = true
                    removeAllViews()
                    addView(TextView(context).apply {
                        text = "Ad"
                        gravity = Gravity.CENTER
                        setTextColor(Color.BLACK)
                        setBackgroundColor(Color.LTGRAY)
                    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    adListener?.onAdLoaded()
                }
            },
            onFailed = { if (!isDestroyed) adListener?.onAdFailedToLoad(it) }
        )
    }

    fun resume() {
        isPaused = false
    }

    fun pause() {
        isPaused = true
    }

    fun destroy() {
        isDestroyed = true
        removeAllViews()
    }
}
