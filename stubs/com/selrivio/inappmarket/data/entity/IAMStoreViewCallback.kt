// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: what a store view asks of the screen that shows it.
package com.selrivio.inappmarket.data.entity

interface IAMStoreViewCallback {
    fun iamShowRewardAd(callback: IAMRewardAdRequestCallback)
    fun iamLoadRewardAd()
    fun iamClose()
    fun notPermanentUser()
}
