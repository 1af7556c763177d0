// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): values
// come from setDefaultsAsync; fetchAndActivate completes at once and activates nothing new. A test
// may set an active value with setRemoteValueForTest, as if a fetch had delivered it.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    /** There is no fetch to tune: the settings are accepted and nothing changes. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Each default is kept as its string form, the way Firebase stores it. */
    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        defaults.forEach { (k, v) -> this.defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** No server here: completes at once with false (no newly fetched values were activated). */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    @Synchronized
    fun getValue(key: String): FirebaseRemoteConfigValue = when (key) {
        in active -> FirebaseRemoteConfigValue(active[key]!!, FirebaseRemoteConfigValue.VALUE_SOURCE_REMOTE)
        in defaults -> FirebaseRemoteConfigValue(defaults[key]!!, FirebaseRemoteConfigValue.VALUE_SOURCE_DEFAULT)
        else -> FirebaseRemoteConfigValue("", FirebaseRemoteConfigValue.VALUE_SOURCE_STATIC)
    }

    /** Test hook: sets (or with null, clears) an active value for [key]. */
    @Synchronized
    fun setRemoteValueForTest(key: String, value: Any?) {
        if (value == null) active.remove(key) else active[key] = value.toString()
    }

    companion object {
        @Volatile
        private var instance: FirebaseRemoteConfig? = null

        /**
         * Unlike Firebase, whose getInstance reads the default FirebaseApp and throws
         * IllegalStateException when none is initialized, this stub builds its instance without
         * any app.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: synchronized(this) { instance ?: FirebaseRemoteConfig().also { instance = it } }
    }
}
