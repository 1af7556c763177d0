// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest: an ad request and the load
// error codes the app tests for.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * Every built request is the same empty object; the SDK's builder also takes keywords and
         * extras.
         */
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}
