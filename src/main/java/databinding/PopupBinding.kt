/*
 * Turns the popup layout into a typed holder. inflate passes the inflated root to bind, bind casts
 * it to FrameLayout and calls the private constructor, and the constructor looks up the title,
 * close image and CTA views from that root once each.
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
 * View binding for popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class PopupBinding private constructor(val root: FrameLayout) {
    val clActionPopupRoot: ConstraintLayout = root.findViewById(R.id.clActionPopupRoot)
    val ivActionClose: ImageView = root.findViewById(R.id.ivActionClose)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvQuitCTA: TextView = root.findViewById(R.id.tvQuitCTA)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): PopupBinding =
            bind(inflateLayout(inflater, R.layout.popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): PopupBinding = PopupBinding(view as FrameLayout)
    }
}
