/*
 * Resolves the puzzle screen's board layers, move controls, counters, ad slots and overlays in one
 * pass at construction. The fields are read-only, so rebinding means building a new binding from
 * the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for activity_puzzle.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class ActivityPuzzleBinding private constructor(val root: FrameLayout) {
    val contentContainer: ConstraintLayout = root.findViewById(R.id.contentContainer)
    /**
     * ivRestart, ivUndoMove and ivTubeAdd are TextViews despite the prefix, while ivSound and
     * ivHint are ImageViews; the layout must match each type.
     */
    val ivRestart: TextView = root.findViewById(R.id.ivRestart)
    val levelNameText: TextView = root.findViewById(R.id.levelNameText)
    val levelText: TextView = root.findViewById(R.id.levelText)
    val ivSound: ImageView = root.findViewById(R.id.ivSound)
    val gameBoard: FrameLayout = root.findViewById(R.id.gameBoard)
    val boardView: FrameLayout = root.findViewById(R.id.boardView)
    /**
     * Spelled boardForgroundView in both field and id, so the layout id must keep that spelling.
     */
    val boardForgroundView: FrameLayout = root.findViewById(R.id.boardForgroundView)
    val ivUndoMove: TextView = root.findViewById(R.id.ivUndoMove)
    val undoCountIcon: ImageView = root.findViewById(R.id.undoCountIcon)
    val undoCountText: TextView = root.findViewById(R.id.undoCountText)
    val ivTubeAdd: TextView = root.findViewById(R.id.ivTubeAdd)
    val tubeAddCount: TextView = root.findViewById(R.id.tubeAddCount)
    val ivHint: ImageView = root.findViewById(R.id.ivHint)
    val hintCountText: TextView = root.findViewById(R.id.hintCountText)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.bannerAdContainer)
    val winAnimation: LottieAnimationView = root.findViewById(R.id.winAnimation)
    val loadingPanel: FrameLayout = root.findViewById(R.id.loadingPanel)
    val noNetworkAdView: FrameLayout = root.findViewById(R.id.noNetworkAdView)
    /**
     * The field name differs from its id, gamePopupContainer; lookups in the layout go by the id.
     */
    val popupContainer: FrameLayout = root.findViewById(R.id.gamePopupContainer)
    /**
     * The overlay binding is built eagerly, so the included overlay must be present in this
     * layout.
     */
    val appOpenAdBinding: LayoutAppopenAdLoaderBinding = LayoutAppopenAdLoaderBinding.bind(root.findViewById(R.id.appopenAdLoaderView))

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityPuzzleBinding =
            bind(inflateLayout(inflater, R.layout.activity_puzzle, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): ActivityPuzzleBinding = ActivityPuzzleBinding(view as FrameLayout)
    }
}
