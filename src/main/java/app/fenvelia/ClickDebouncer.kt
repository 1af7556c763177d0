/*
 * Remembers the last accepted tap per view in a weak map, and maps screen density to a bucket with
 * two fixed thresholds.
 */
package app.fenvelia

import android.content.Context
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import com.selrivio.water.sort.puzzle.model.Callback
import java.util.WeakHashMap

/**
 * Guards click handlers against quick repeated taps, and names the screen's resolution bucket.
 */
object ClickDebouncer {
    /** Taps on the same view closer than this run the callback only once. */
    private const val DEBOUNCE_MS = 500L
    private val lastClickTimes = WeakHashMap<View, Long>()

    /** Runs [callback] unless the same view ran it less than [DEBOUNCE_MS] ago. */
    fun debounce(view: View, context: Context, callback: Callback) {
        // elapsedRealtime is unaffected by wall-clock changes, so the gap is real elapsed time.
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTimes[view]
        if (last != null && now - last < DEBOUNCE_MS) return
        // Only accepted taps update the time: taps at 0, 300 and 600 ms run at 0 and 600.
        lastClickTimes[view] = now
        callback.call(view, context)
    }

    /** The resolution bucket for this context's screen density: LOW, MEDIUM or HIGH. */
    fun resolutionFor(context: Context): String {
        val dpi = context.resources.displayMetrics.densityDpi
        return when {
            // DENSITY_MEDIUM is 160 and DENSITY_XHIGH 320, so 160 dpi is LOW, 240 MEDIUM and 480
            // HIGH.
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> "LOW"
            dpi <= DisplayMetrics.DENSITY_XHIGH -> "MEDIUM"
            else -> "HIGH"
        }
    }
}
