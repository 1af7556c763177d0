/*
 * Finds the home screen's views once when bound and exposes them as typed fields; the constructor
 * is private, so inflate and bind are the only ways in.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for activity_home.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class ActivityHomeBinding private constructor(val root: FrameLayout) {
    val clDiamondAndCoins: ConstraintLayout = root.findViewById(R.id.clDiamondAndCoins)
    val tvUndoCount: TextView = root.findViewById(R.id.tvUndoCount)
    val tvTubeCount: TextView = root.findViewById(R.id.tvTubeCount)
    /**
     * Declared as TextView despite the iv prefix, as are ivShare and ivRateUs, so the layout must
     * use TextView or a subclass for all three.
     */
    val ivShop: TextView = root.findViewById(R.id.ivShop)
    val ivShare: TextView = root.findViewById(R.id.ivShare)
    val ivRateUs: TextView = root.findViewById(R.id.ivRateUs)
    val tvTab1: TextView = root.findViewById(R.id.tvTab1)
    val tvTab2: TextView = root.findViewById(R.id.tvTab2)
    val tvTab3: TextView = root.findViewById(R.id.tvTab3)
    val tvTab4: TextView = root.findViewById(R.id.tvTab4)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.bannerAdContainer)
    val popupView: FrameLayout = root.findViewById(R.id.popupView)
    /**
     * Named appOpenAdLoader here, while other bindings use other field names for the same included
     * overlay.
     */
    val appOpenAdLoader: LayoutAppopenAdLoaderBinding = LayoutAppopenAdLoaderBinding.bind(root.findViewById(R.id.appopenAdLoaderView))

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityHomeBinding =
            bind(inflateLayout(inflater, R.layout.activity_home, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): ActivityHomeBinding = ActivityHomeBinding(view as FrameLayout)
    }
}
