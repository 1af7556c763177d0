// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: a plain store popup: a title, a line of text and a close button; back and close call iamClose.
package com.selrivio.inappmarket.ui.store

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selrivio.inappmarket.data.entity.IAMSDKTheme
import com.selrivio.inappmarket.data.entity.IAMStoreViewCallback

@SuppressLint("ViewConstructor")
class IAMView(
    context: Context,
    title: String,
    message: String,
    theme: IAMSDKTheme?,
    private val callback: IAMStoreViewCallback,
) : FrameLayout(context) {

    init {
        setBackgroundColor(0x99000000.toInt())
        isClickable = true
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 12 * density
            }
        }
        val closeButton = ImageView(context).apply {
            contentDescription = "Close"
            val icon = theme?.btnStoreClose ?: 0
            if (icon != 0) setImageResource(icon) else setBackgroundColor(Color.GRAY)
            setOnClickListener { callback.iamClose() }
        }
        val size = (32 * density).toInt()
        card.addView(closeButton, LinearLayout.LayoutParams(size, size).apply { gravity = Gravity.END })
        card.addView(text(title, 22f, theme))
        card.addView(text(message, 16f, theme))
        addView(card, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { setMargins(pad, pad, pad, pad) })
    }

    private fun text(value: String, sizeSp: Float, theme: IAMSDKTheme?) = TextView(context).apply {
        text = value
        textSize = sizeSp
        setTextColor(Color.rgb(0x21, 0x21, 0x21))
        gravity = Gravity.CENTER
        theme?.fontTypeface?.let { typeface = it }
    }

    fun onBackPressed() {
        callback.iamClose()
    }
}
