/*
 * Callback interface with a single dismissal hook for popup callers.
 */
package listener

/**
 * Called when a popup is dismissed, or at once when none was shown.
 */
interface DismissListener {
    fun onDismiss()
}
