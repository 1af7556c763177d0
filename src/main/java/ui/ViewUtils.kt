/*
 * Hides views, optionally after a fade, and resets them once hidden.
 */
package ui

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    private const val FADE_OUT_MS = 200L

    /**
     * Hides the view, after a short fade when fade is true. A hidden container is also emptied,
     * so the popups it held are gone and can be added again.
     */
    fun hideView(view: View, fade: Boolean = true) {
        // A canceled animation never runs its end action, so only the latest call decides when the
        // view hides.
        view.animate().cancel()
        if (fade) {
            view.animate().alpha(0f).setDuration(FADE_OUT_MS).withEndAction { hideNow(view) }.start()
        } else {
            hideNow(view)
        }
    }

    private fun hideNow(view: View) {
        view.visibility = View.GONE
        view.alpha = 1f
        (view as? ViewGroup)?.removeAllViews()
    }
}
