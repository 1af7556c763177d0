// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (kept, not acted on: there is no server).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchInterval = 12 * 3600L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply {
            require(seconds >= 0) { "Minimum interval between fetches has to be a non-negative number." }
            minimumFetchInterval = seconds
        }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchInterval)
    }
}
