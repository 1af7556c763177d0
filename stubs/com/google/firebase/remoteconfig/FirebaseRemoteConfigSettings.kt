// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (accepted, not acted on: there is no server to fetch from).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        /**
         * The interval is ignored here, while Firebase keeps it on the settings it builds.
         */
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
