/*
 * Gives the app-update popup's root, close image and call-to-action text as typed fields, all
 * looked up once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for app_update_popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class AppUpdatePopupBinding private constructor(val root: FrameLayout) {
    val clAppUpdateRoot: ConstraintLayout = root.findViewById(R.id.clAppUpdateRoot)
    /**
     * The close control is an ImageView and the CTA a TextView; the layout must use those types.
     */
    val ivAppUpdateClose: ImageView = root.findViewById(R.id.ivAppUpdateClose)
    val tvAppUpdateCTA: TextView = root.findViewById(R.id.tvAppUpdateCTA)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): AppUpdatePopupBinding =
            bind(inflateLayout(inflater, R.layout.app_update_popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): AppUpdatePopupBinding = AppUpdatePopupBinding(view as FrameLayout)
    }
}
