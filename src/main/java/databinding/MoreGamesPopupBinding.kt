/*
 * Exposes the more-games popup's views as typed fields, each resolved once at construction, so a
 * missing id fails when binding rather than when the popup is filled.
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
 * View binding for more_games_popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class MoreGamesPopupBinding private constructor(val root: FrameLayout) {
    val clMoreGamesRoot: ConstraintLayout = root.findViewById(R.id.clMoreGamesRoot)
    /**
     * Close and icon are ImageViews, while title, description and CTA are TextViews; the layout
     * must use matching types.
     */
    val ivMoreGamesClose: ImageView = root.findViewById(R.id.ivMoreGamesClose)
    val ivMoreGamesIcon: ImageView = root.findViewById(R.id.ivMoreGamesIcon)
    val tvMoreGamesTitle: TextView = root.findViewById(R.id.tvMoreGamesTitle)
    val tvMoreGamesDesc: TextView = root.findViewById(R.id.tvMoreGamesDesc)
    val tvMoreGamesCTA: TextView = root.findViewById(R.id.tvMoreGamesCTA)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): MoreGamesPopupBinding =
            bind(inflateLayout(inflater, R.layout.more_games_popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): MoreGamesPopupBinding = MoreGamesPopupBinding(view as FrameLayout)
    }
}
