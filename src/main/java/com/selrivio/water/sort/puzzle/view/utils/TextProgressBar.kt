/*
 * Draws a text label centred over the normal ProgressBar drawing, using a Paint whose colour can
 * be changed at any time and whose size and bold typeface are reapplied on every draw.
 */
package com.selrivio.water.sort.puzzle.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar
import com.selrivio.water.sort.puzzle.R
import app.storage.FontUtils

class TextProgressBar(context: Context, attrs: AttributeSet) :
    ProgressBar(context, attrs) {
    private var text: String? = resources.getString(R.string.loading)
    private var textPaint: Paint? = Paint()

    init {
        textPaint!!.color = context.resources.getColor(R.color.gray_green)
    }

    /**
     * onDraw and setText lock on the view, so a text swap from another thread cannot land between
     * measuring the bounds and drawing.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = Rect()
        textPaint!!.textSize = context.resources.getDimension(R.dimen.loading_text_sp_size)
        textPaint!!.typeface = FontUtils.loadBoldTypeface(context)
        textPaint!!.getTextBounds(text, 0, text!!.length, bounds)
        // The bounds are relative to the baseline origin, so subtracting their centre puts the
        // text's visual centre at the view centre. For example, width 200 with bounds 0..80 gives
        // x 60, and height 40 with bounds -20..0 gives a baseline y of 30.
        val x = width / 2 - bounds.centerX()
        val y = height / 2 - bounds.centerY()
        canvas.drawText(text!!, x.toFloat(), y.toFloat(), textPaint!!)
    }

    @Synchronized
    fun setText(text: String) {
        this.text = text
        drawableStateChanged()
    }

    fun setTextColor(color: Int) {
        textPaint!!.color = color
        drawableStateChanged()
    }
}
