// Stand-in for Firebase Realtime Database's ServerValue: TIMESTAMP is written as the current time.
package com.google.firebase.database

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = java.util.Collections.unmodifiableMap(mapOf(".sv" to "timestamp"))
}
