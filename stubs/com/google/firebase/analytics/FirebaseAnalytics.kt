// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): events are kept
// in memory (loggedEvents, newest last) and written to logcat; nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Every event logged so far, as (name, parameters). */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params?.let { Bundle(it) })
        Log.d(TAG, "event $name $params")
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        /**
         * One instance per application context, held by weak keys. The SDK keeps a single instance
         * for the whole process.
         */
        private val instances = java.util.WeakHashMap<Context, FirebaseAnalytics>()

        /** One instance per application context, so a new application starts with no events. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instances.getOrPut(context.applicationContext ?: context) { FirebaseAnalytics() }
    }
}
