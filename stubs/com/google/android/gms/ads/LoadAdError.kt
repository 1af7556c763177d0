// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: the error a failed load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"
}
