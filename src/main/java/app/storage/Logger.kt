/*
 * Records each exception as a non-fatal Crashlytics report and logs it to logcat at error level.
 */
package app.storage

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Logger {
    fun logDebug(tag: String?, message: String) {
    }

    fun logException(tag: String, e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        Log.e(tag, "", e)
    }
}
