/*
 * Fills string bundles and passes them to the application's Firebase Analytics instance; logEvent
 * and logScreen both end in logEventWithBundle. Flags live in PreferenceStore and never reach
 * Firebase.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrivio.water.sort.puzzle.SelriVioApplication
import prefs.PreferenceStore

/**
 * Sends the app's events and screen names to Firebase Analytics; one-time flags
 * (e.g. FIRSTTIME_APP_OPEN) are kept in preferences.
 */
object AnalyticsLogger {
    /**
     * Fetched from the application instance on every call, not held in a field.
     */
    private fun analytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)

    /**
     * label defaults to source: logEvent("e", "Home", "btn") sends screen_name Home, source btn,
     * label btn.
     */
    fun logEvent(eventName: String, screenName: String, source: String, label: String = source) {
        val bundle = Bundle()
        bundle.putString("screen_name", screenName)
        bundle.putString("source", source)
        bundle.putString("label", label)
        logEventWithBundle(eventName, bundle)
    }

    fun logEventWithBundle(name: String, bundle: Bundle) = analytics().logEvent(name, bundle)

    fun logScreen(screenName: String) {
        val bundle = Bundle()
        // The same name fills both SCREEN_NAME and SCREEN_CLASS of the standard SCREEN_VIEW event.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
        logEventWithBundle(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    fun hasFlag(context: Context, key: String): Boolean = PreferenceStore.getBoolean(context, key)

    fun setFlag(context: Context, key: String, value: Boolean) = PreferenceStore.putBoolean(context, key, value)
}
