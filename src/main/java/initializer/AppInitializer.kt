/*
 * Starts the analytics and realtime database singletons once per application context.
 */
package initializer

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import java.lang.ref.WeakReference

/**
 * Sets up the SDKs the app talks to (analytics for this application, the realtime database).
 * Runs from attachBaseContext and again from onCreate: a second call for the same application
 * does nothing.
 */
object AppInitializer {
    private var initialized: WeakReference<Context>? = null

    @Synchronized
    fun init(context: Context) {
        // The contexts are compared by identity. The weak reference lets the context be collected,
        // after which get() is null and the next call sets up again.
        if (initialized?.get() === context) return
        FirebaseAnalytics.getInstance(context)
        FirebaseDatabase.getInstance()
        initialized = WeakReference(context)
    }
}
