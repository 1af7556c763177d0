// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoadCallback: the answer to a
// full-screen ad load.
package com.google.android.gms.ads

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
