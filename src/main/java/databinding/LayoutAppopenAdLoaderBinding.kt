/*
 * Wraps the app-open overlay, whose root is the overlay itself; screen bindings build it with bind
 * from their included view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for layout_appopen_ad_loader.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class LayoutAppopenAdLoaderBinding private constructor(val root: FrameLayout) {
    /** The overlay itself: the layout's root. */
    val appopenAdLoaderView: FrameLayout get() = root

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LayoutAppopenAdLoaderBinding =
            bind(inflateLayout(inflater, R.layout.layout_appopen_ad_loader, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): LayoutAppopenAdLoaderBinding = LayoutAppopenAdLoaderBinding(view as FrameLayout)
    }
}
