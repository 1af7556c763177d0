// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the kinds of product the market sells.
package com.selrivio.inappmarket.data.entity

enum class IAMProductType {
    REMOVE_ADS,
    AVATARS
}
