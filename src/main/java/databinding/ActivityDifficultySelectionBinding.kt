/*
 * Resolves every listed view with findViewById once, at construction, so a missing id or a view of
 * another type fails when the binding is made, not on first use. inflate goes through
 * inflateLayout and then bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for activity_difficulty_selection.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class ActivityDifficultySelectionBinding private constructor(val root: FrameLayout) {
    val easyButton: TextView = root.findViewById(R.id.easyButton)
    val mediumButton: TextView = root.findViewById(R.id.mediumButton)
    val hardButton: TextView = root.findViewById(R.id.hardButton)
    val expertButton: TextView = root.findViewById(R.id.expertButton)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.bannerAdContainer)
    /**
     * The included overlay is looked up by its include id and wrapped with
     * LayoutAppopenAdLoaderBinding.bind, which needs that view to be a FrameLayout.
     */
    val appOpenAdLayout: LayoutAppopenAdLoaderBinding = LayoutAppopenAdLoaderBinding.bind(root.findViewById(R.id.appopenAdLoaderView))

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityDifficultySelectionBinding =
            bind(inflateLayout(inflater, R.layout.activity_difficulty_selection, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): ActivityDifficultySelectionBinding = ActivityDifficultySelectionBinding(view as FrameLayout)
    }
}
