/*
 * Loads the bundled bold font from assets; each call builds a new Typeface.
 */
package app.storage

import android.content.Context
import android.graphics.Typeface

object FontUtils {

    fun loadBoldTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/BalsamiqSans-Bold.ttf")
    }
}
