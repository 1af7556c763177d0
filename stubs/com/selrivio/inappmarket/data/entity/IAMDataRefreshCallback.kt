// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: told when the market's data (products, purchases) changed.
package com.selrivio.inappmarket.data.entity

interface IAMDataRefreshCallback {
    fun onDataRefreshed()
}
