// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: what the market asks of the host app.
package com.selrivio.inappmarket.data.entity

interface IAMClientCallback {
    fun appVersion(): Int
    fun fetchServerTime(callback: IAMServerTimeCallback?)
    fun inventoryItem(productId: String, productType: IAMProductType): IAMInventoryItem?
    fun logException(tag: String?, exception: Exception?)
    fun savedServerTime(): Long
    fun sdkTheme(): IAMSDKTheme
    fun supportedInventoryItemList(productType: IAMProductType): List<IAMInventoryItem?>
}
