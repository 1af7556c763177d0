/*
 * Wraps only the inline_rewards root; no child views are bound, so callers work through root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for inline_rewards.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class InlineRewardsBinding private constructor(val root: FrameLayout) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): InlineRewardsBinding =
            bind(inflateLayout(inflater, R.layout.inline_rewards, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): InlineRewardsBinding = InlineRewardsBinding(view as FrameLayout)
    }
}
