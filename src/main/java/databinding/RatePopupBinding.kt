/*
 * Holds the rate popup's views, which fall into a rate prompt group and a feedback group with two
 * text inputs, all reached from the FrameLayout root. inflate hands the inflated root to bind,
 * which casts it and builds the binding. Every lookup happens in the constructor, so the fields
 * never change afterwards.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.water.sort.puzzle.R

/**
 * View binding for rate_popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class RatePopupBinding private constructor(val root: FrameLayout) {
    /**
     * The lookups run in declaration order at construction. Each field is non-null, so an id
     * absent from the layout makes construction throw instead of leaving a null field.
     */
    val popupContainer: ConstraintLayout = root.findViewById(R.id.popupContainer)
    val ratePromptLayout: ConstraintLayout = root.findViewById(R.id.ratePromptLayout)
    val tvRateUsCTA: TextView = root.findViewById(R.id.tvRateUsCTA)
    val tvFeedbackUsCTA: TextView = root.findViewById(R.id.tvFeedbackUsCTA)
    val tvAskMeLaterCTA: TextView = root.findViewById(R.id.tvAskMeLaterCTA)
    val feedbackLayout: ConstraintLayout = root.findViewById(R.id.feedbackLayout)
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val etFeedback: EditText = root.findViewById(R.id.etFeedback)
    val tvFeedbackCTA: TextView = root.findViewById(R.id.tvFeedbackCTA)
    val ivRateClose: ImageView = root.findViewById(R.id.ivRateClose)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): RatePopupBinding =
            bind(inflateLayout(inflater, R.layout.rate_popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): RatePopupBinding = RatePopupBinding(view as FrameLayout)
    }
}
