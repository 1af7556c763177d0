/*
 * The one inflation step every binding's inflate uses.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates a layout the way generated bindings do: the parent only supplies layout params unless
 * attachToParent is set, and the layout's own root is returned either way.
 */
internal fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    // Inflated unattached so that the layout's own root, not the parent, is returned.
    val root = inflater.inflate(layout, parent, false)
    // A null parent with attachToParent true attaches nothing, silently.
    if (attachToParent) parent?.addView(root)
    return root
}
