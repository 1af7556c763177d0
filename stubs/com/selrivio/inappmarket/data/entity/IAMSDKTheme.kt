// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the look the host gives the market's views.
package com.selrivio.inappmarket.data.entity

import android.graphics.Typeface

class IAMSDKTheme private constructor(
    val btnStoreClose: Int,
    val fontTypeface: Typeface?,
) {
    class Builder {
        private var btnStoreClose = 0
        private var fontTypeface: Typeface? = null

        fun btnStoreClose(drawableRes: Int) = apply { btnStoreClose = drawableRes }
        fun loaderIcon(drawableRes: Int) = this
        fun fontTypeface(typeface: Typeface?) = apply { fontTypeface = typeface }
        fun build() = IAMSDKTheme(btnStoreClose, fontTypeface)
    }
}
