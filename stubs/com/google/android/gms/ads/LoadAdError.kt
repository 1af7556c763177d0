// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: the error a failed load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
