/*
 * Gives the rewards popup's views typed fields. inflate inflates rewards_popup and passes the root
 * to bind, and bind casts it and calls the private constructor, which looks up every child once. A
 * binding is therefore tied to that one inflated view tree.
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
 * View binding for rewards_popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class RewardsPopupBinding private constructor(val root: FrameLayout) {
    /**
     * Every lookup searches only root, so each id must sit inside this layout. A missing id makes
     * the constructor throw rather than store null.
     */
    val clRewardPopupRoot: ConstraintLayout = root.findViewById(R.id.clRewardPopupRoot)
    val ivRewardsClose: ImageView = root.findViewById(R.id.ivRewardsClose)
    val tvDailyReward: TextView = root.findViewById(R.id.tvDailyReward)
    val tvNextReward: TextView = root.findViewById(R.id.tvNextReward)
    val tvRewardTimer: TextView = root.findViewById(R.id.tvRewardTimer)
    val tvWatchAdMessage: TextView = root.findViewById(R.id.tvWatchAdMessage)
    val tvWatchAdRewards: TextView = root.findViewById(R.id.tvWatchAdRewards)
    val tvWatchAdCTA: TextView = root.findViewById(R.id.tvWatchAdCTA)
    val tvRemoveAdsCTA: TextView = root.findViewById(R.id.tvRemoveAdsCTA)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): RewardsPopupBinding =
            bind(inflateLayout(inflater, R.layout.rewards_popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): RewardsPopupBinding = RewardsPopupBinding(view as FrameLayout)
    }
}
