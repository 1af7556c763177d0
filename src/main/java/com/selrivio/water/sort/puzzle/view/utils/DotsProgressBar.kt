/*
 * Draws a horizontally centred row of equal dots, one painted with activePaint and the rest with
 * inactivePaint, driven by a Runnable that reposts itself on a Handler. Each run moves the
 * highlighted index and invalidates, so onDraw repaints from activeDot, while onMeasure supplies
 * the width and height that onDraw centres against.
 */
package com.selrivio.water.sort.puzzle.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.selrivio.water.sort.puzzle.R

/**
 * Animates a row of dots where one highlighted dot bounces from end to end, stepping every 320 ms
 * from creation, and again from each attach to a window, until the view is detached.
 */
class DotsProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var dotRadius = 0f
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler()
    private val dotSpacing = 4
    private var activeDot = 0
    private var dotsCount = 3
    private var step = 1
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * With three dots and a start of -1, the index runs 0, 1, 2, 1, 0, 1 and so on: reaching the
     * last index sets step to -1, and reaching 0 sets it back to 1.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            activeDot += step
            if (activeDot == dotsCount - 1) {
                step = -1
            } else if (activeDot == 0) {
                step = 1
            }
            invalidate()
            handler.postDelayed(this, 320)
        }
    }

    init {
        init(context)
    }

    private fun init(context: Context) {
        dotRadius = context.resources.getDimension(R.dimen.game_button_stroke_size)
        activePaint.style = Paint.Style.FILL
        activePaint.color = context.resources.getColor(R.color.gray_green)
        inactivePaint.style = Paint.Style.FILL
        inactivePaint.color = 0x33000000
        startAnimation()
    }

    fun startAnimation() {
        // Starting at -1 makes the first run land on 0. Removing pending callbacks before posting
        // keeps a single chain alive, so the calls from init and from onAttachedToWindow do not
        // double the speed.
        activeDot = -1
        step = 1
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(progressRunnable)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw all the dots on the center (drawCircle takes the centre, so the first is one radius in)
        val totalWidth = (dotsCount * dotRadius * 2) + (dotsCount - 1).times(dotSpacing)
        // Example: radius 6, three dots and spacing 4 give a total width of 44, so in a
        // 100-pixel-wide view the centres fall at 34, 50 and 66.
        var startX = (viewWidth.toFloat() - totalWidth) / 2 + dotRadius
        val startY = (viewHeight / 2).toFloat()
        for(i in 0 until dotsCount) {
            if (i == activeDot) {
                canvas.drawCircle(startX, startY, dotRadius, activePaint)
            } else {
                canvas.drawCircle(startX, startY, dotRadius, inactivePaint)
            }
            startX += (dotRadius * 2) + dotSpacing
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Height is one dot diameter plus vertical padding, and width is the spec size whatever
        // its mode.
        viewHeight = dotRadius.toInt() * 2 + paddingBottom + paddingTop
        setMeasuredDimension(viewWidth, viewHeight)
    }

    fun setDotsCount(count: Int) {
        dotsCount = count
    }
}
