// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the app that hosts the market.
package com.selrivio.inappmarket.data.entity

enum class IAMClient {
    WATER_SORT
}
