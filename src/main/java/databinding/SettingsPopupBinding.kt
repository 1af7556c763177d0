/*
 * Binds the settings popup. bind casts the given root to FrameLayout, and the constructor looks up
 * its root layout, close button, sound image and privacy text once each. inflate inflates
 * settings_popup first and then binds.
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
 * View binding for settings_popup.xml, written by hand: inflate(...) or bind(root), then one field per
 * view the code uses.
 */
class SettingsPopupBinding private constructor(val root: FrameLayout) {
    val clSettingsPopupRoot: ConstraintLayout = root.findViewById(R.id.clSettingsPopupRoot)
    val btnSettingClose: ImageView = root.findViewById(R.id.btnSettingClose)
    val ivSound: ImageView = root.findViewById(R.id.ivSound)
    val tvPrivacyPolicy: TextView = root.findViewById(R.id.tvPrivacyPolicy)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): SettingsPopupBinding =
            bind(inflateLayout(inflater, R.layout.settings_popup, parent, attachToParent))

        @JvmStatic
        fun bind(view: View): SettingsPopupBinding = SettingsPopupBinding(view as FrameLayout)
    }
}
