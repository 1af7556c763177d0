// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError: an error code with a message.
package com.google.android.gms.ads

/**
 * No domain or cause here, unlike the SDK's AdError.
 */
open class AdError(val code: Int, val message: String)
