/*
 * Binds the launcher's progress bar and app-open overlay on construction; both lookups run once,
 * and a missing view fails at bind time.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selrivio.water.sort.puzzle.view.utils.TextProgressBar
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for activity_launcher.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class ActivityLauncherBinding private constructor(val root: FrameLayout) {
    /**
     * Must be the custom TextProgressBar in the layout, or the assignment throws
     * ClassCastException.
     */
    val progressBar: TextProgressBar = root.findViewById(R.id.progressBar)
    val appOpenAdLayout: LayoutAppopenAdLoaderBinding = LayoutAppopenAdLoaderBinding.bind(root.findViewById(R.id.appopenAdLoaderView))

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityLauncherBinding =
            bind(inflateLayout(inflater, R.layout.activity_launcher, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): ActivityLauncherBinding = ActivityLauncherBinding(view as FrameLayout)
    }
}
