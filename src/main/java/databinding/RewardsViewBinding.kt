/*
 * Looks up the in-game rewards view's icon, description, amount, close and watch views from a
 * FrameLayout root. inflate feeds its inflated layout into bind, and bind feeds it into the
 * private constructor, where every lookup happens once.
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
 * View binding for rewards_view.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class RewardsViewBinding private constructor(val root: FrameLayout) {
    /**
     * Each field is fixed after construction and non-null, so a lookup that finds nothing throws
     * there.
     */
    val clGamePlayRewardsRoot: ConstraintLayout = root.findViewById(R.id.clGamePlayRewardsRoot)
    val ivRewardsClose: ImageView = root.findViewById(R.id.ivRewardsClose)
    val ivRewardIcon: ImageView = root.findViewById(R.id.ivRewardIcon)
    val tvRewardDescription: TextView = root.findViewById(R.id.tvRewardDescription)
    val tvRewardAmount: TextView = root.findViewById(R.id.tvRewardAmount)
    val tvWatchCTA: TextView = root.findViewById(R.id.tvWatchCTA)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): RewardsViewBinding =
            bind(inflateLayout(inflater, R.layout.rewards_view, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): RewardsViewBinding = RewardsViewBinding(view as FrameLayout)
    }
}
