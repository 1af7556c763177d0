// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: a string value read as Firebase
// types it; a missing key reads as "", 0 and false.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String, private val source: Int) {

    fun asString(): String = value

    fun asLong(): Long {
        if (source == VALUE_SOURCE_STATIC) return 0L
        return value.trim().toLongOrNull()
            ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
    }

    fun asBoolean(): Boolean {
        if (source == VALUE_SOURCE_STATIC) return false
        return when (value.trim().lowercase()) {
            "1", "true", "t", "yes", "y", "on" -> true
            "0", "false", "f", "no", "n", "off", "" -> false
            else -> throw IllegalArgumentException("[Value: $value] cannot be interpreted as a boolean.")
        }
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2
    }
}
