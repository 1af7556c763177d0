/*
 * Draws the liquid inside one tube as filled paths, one per run of equal colours, walking from the
 * last colour index down to index 0 and clipping everything to the tube's inner rectangle. The
 * owner supplies the tube with setTube and drives the look with setState. A looping ValueAnimator
 * feeds animationFraction to move a wave across the last run, and highlightProgress with
 * highlightCount shifts that run along y. When the tube's container view is rotated, each band's
 * edge is tilted by a correction from GeometryUtils, and the wave follows the tilted edge. reset
 * stops the wave and clears the highlight.
 */
package com.selrivio.water.sort.puzzle.view.board

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.selrivio.water.sort.puzzle.model.FPoint
import com.selrivio.water.sort.puzzle.model.Tube
import app.storage.GeometryUtils
import app.storage.Logger
import game.board.BoardLayout
import game.board.GameController

class ColorsView : View {
    private var isAnimating: Boolean = false
    private var animator: ValueAnimator? = null
    private var tube: Tube? = null
    /**
     * Incremented by each startAnimation; an animator whose captured id no longer matches cancels
     * itself on its next frame.
     */
    private var animationId = 0
    /**
     * Position in the current 1200 ms wave cycle, from 0 to 1, written by the live animator and
     * read in dispatchDraw.
     */
    private var animationFraction = 0f
    /**
     * With highlightLast set, the last run is shifted along y by (1 - highlightProgress) *
     * highlightCount * gapSize, so a progress of 1 means no shift and smaller values shift it
     * further.
     */
    private var highlightLast = false
    private var highlightCount = 0
    private var highlightProgress = 1.0f
    private var paint: Paint = Paint()

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun clipToTube(canvas: Canvas) {
        val clipPath = Path()

        // Corners are square when the SDK level is 24 or lower and the tube is rotated. Otherwise
        // the first four radii (top-left and top-right) are 0, and the last four round the
        // bottom-right and bottom-left corners by the row height from BoardLayout.
        val radii = if (!(Build.VERSION.SDK_INT > 24 || tube!!.tubeContainerView!!.rotation == 0f)) {
            floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        } else {
            floatArrayOf(
                0f, 0f, 0f, 0f,
                BoardLayout.getRowSizeY().toFloat(),
                BoardLayout.getRowSizeY().toFloat(),
                BoardLayout.getRowSizeY().toFloat(),
                BoardLayout.getRowSizeY().toFloat()
            )
        }

        // The clip spans x from tubeInset to tubeInset + tubeInnerWidth and y from upperGap to
        // tubeHeight - rimGap. Paths that overshoot, such as the wave, are cut off here.
        clipPath.addRoundRect(
            RectF(
                BoardLayout.tubeInset.toFloat(),
                BoardLayout.upperGap.toFloat(),
                (BoardLayout.tubeInset + BoardLayout.tubeInnerWidth).toFloat(),
                (BoardLayout.tubeHeight - BoardLayout.rimGap).toFloat()
            ),
            radii,
            Path.Direction.CW
        )
        canvas.clipPath(clipPath)
    }

    /**
     * Counts how many colours, starting at startIndex and going toward index 0, share the colour
     * code at startIndex, stopping at the first different code. For codes [A, B, B, B] and
     * startIndex 3 it returns 3. The result is always at least 1, and startIndex must be a valid
     * index into the tube's colours.
     */
    private fun countConsecutiveColors(startIndex: Int): Int {
        val targetColor = tube!!.colors[startIndex]
        var count = 1
        for (i in startIndex - 1 downTo 0) {
            if (tube!!.colors[i].code != targetColor.code) break
            count++
        }
        return count
    }

    /**
     * Starts an endlessly repeating linear 0-to-1 animation of 1200 ms. Each new start bumps
     * animationId, so if an earlier animator is still running, its listener sees the mismatch and
     * cancels itself instead of overwriting animationFraction and invalidating.
     */
    private fun startAnimation() {
        val id = ++animationId
        val newAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { animation ->
                if (id == animationId) {
                    animationFraction = animation.animatedFraction
                    invalidate()
                } else {
                    try {
                        cancel()
                    } catch (ex: Exception) {
                        Logger.logException(ColorsView::class.java.simpleName, ex)
                    }
                }
            }
        }
        newAnimator.start()
        animator = newAnimator
    }

    /**
     * Does nothing when no animator is set; otherwise it cancels the animator and clears the
     * field, so a later startAnimation begins with none.
     */
    private fun cancelAnimation() {
        try {
            animator?.apply {
                cancel()
                animator = null
            }
        } catch (ex: Exception) {
            Logger.logException(ColorsView::class.java.simpleName, ex)
        }
    }

    /**
     * Stops the wave, turns off the highlight and redraws; highlightCount keeps its value but is
     * unused while highlightLast is false.
     */
    fun reset() {
        isAnimating = false
        cancelAnimation()
        highlightLast = false
        highlightProgress = 1f
        invalidate()
    }

    fun setState(animationActive: Boolean, highlight: Boolean, progress: Float, count: Int) {
        if (animationActive) {
            // A new animator starts only when the wave goes from off to on, so repeated calls with
            // animationActive true keep the running animator and its phase. The highlight values
            // are replaced on every call.
            if (!isAnimating) {
                isAnimating = true
                cancelAnimation()
                startAnimation()
            }
        } else {
            isAnimating = false
            cancelAnimation()
        }
        highlightLast = highlight
        highlightProgress = progress
        highlightCount = count
        invalidate()
    }

    /**
     * Painted after super.dispatchDraw, so the bands lie over anything the base class draws. Any
     * exception while drawing is logged and ends this frame's drawing, leaving the remaining runs
     * unpainted until the next draw.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        try {
            if (tube == null) return

            clipToTube(canvas)
            var currentIndex = tube!!.colors.size - 1
            val rotation = tube!!.tubeContainerView!!.rotation
            while (currentIndex >= 0) {
                val color = tube!!.colors[currentIndex]

                // Bands are merged by colour: a run of three equal colours becomes one path of
                // height 3 * gapSize rather than three separate paths.
                var consecutiveCount = countConsecutiveColors(currentIndex)
                val colorHeight = (consecutiveCount * BoardLayout.gapSize).toFloat()

                val startBottomLeft = tube!!.calculateColorStartPoint(currentIndex)
                // Only the last run is moved by the highlight. For example, progress 0.25,
                // highlightCount 2 and gapSize 40 move its start y by 0.75 * 2 * 40 = 60; at
                // progress 1 it is not moved.
                if (highlightLast && currentIndex == tube!!.colors.size - 1) {
                    Logger.logDebug(
                        ColorsView::class.java.simpleName,
                        "Fraction $highlightProgress count $highlightCount"
                    )
                    startBottomLeft.y += ((1 - highlightProgress) * highlightCount * BoardLayout.gapSize).toFloat()
                }
                val startBottomRight = FPoint(
                    (startBottomLeft.x + BoardLayout.tubeInnerWidth).toFloat(),
                    startBottomLeft.y
                )
                val startTopLeft = FPoint(startBottomLeft.x, startBottomLeft.y + colorHeight)
                val startTopRight =
                    FPoint(startBottomRight.x, startTopLeft.y)
                // dstBottomLeft is the same object as startBottomLeft. The y changes made through
                // src here also change startBottomLeft, and both names show the corrected point
                // afterwards.
                val dstBottomLeft = startBottomLeft.also { src ->
                    when {
                        // Positive rotation subtracts the correction from startBottomRight.y,
                        // clamped at upperGap, and adds it to startBottomLeft.y and
                        // startTopLeft.y. Negative rotation mirrors this: it subtracts from the
                        // left end with the same clamp and adds to startBottomRight.y and
                        // startTopRight.y. The other far corner keeps its y.
                        rotation > 0 -> {
                            val correction =
                                GeometryUtils.lawOfSinesSide(startBottomLeft, startBottomRight, rotation)
                            startBottomRight.y -= correction
                            if (startBottomRight.y < BoardLayout.upperGap) startBottomRight.y =
                                BoardLayout.upperGap.toFloat()
                            src.y += correction
                            startTopLeft.y = startTopLeft.y + correction
                        }

                        rotation < 0 -> {
                            val correction =
                                GeometryUtils.lawOfSinesSide(startBottomRight, startBottomLeft, rotation)
                            src.y -= correction
                            if (src.y < BoardLayout.upperGap) src.y = BoardLayout.upperGap.toFloat()
                            startBottomRight.y = startBottomRight.y + correction
                            startTopRight.y = startTopRight.y + correction
                        }
                    }
                }

                val colorPath = Path()
                // getColorByColorCode is passed to resources.getColor, so it must yield a colour
                // resource id, not a packed ARGB value.
                paint.color = resources.getColor(color.getColorByColorCode())
                // The wave is drawn only on the last run and only while isAnimating is set; every
                // other band gets a straight edge.
                if (isAnimating && currentIndex == tube!!.colors.size - 1) {
                    if (rotation != 0f) {
                        // The slope angle comes from the corrected edge, with its sign flipped for
                        // positive rotation. Its tangent and cosine go to offsetPoint with each
                        // distance below, placing the wave points relative to startBottomLeft
                        // along that slope.
                        val slopeAngle = if (rotation <= 0) {
                            GeometryUtils.computeAngle(
                                FPoint(startBottomRight.x, dstBottomLeft.y),
                                startBottomLeft,
                                startBottomRight
                            )
                        } else {
                            -GeometryUtils.computeAngle(
                                FPoint(startBottomRight.x, dstBottomLeft.y),
                                startBottomLeft,
                                startBottomRight
                            )
                        }
                        Logger.logDebug(
                            ColorsView::class.java.simpleName,
                            "Slope Angle $slopeAngle tubeAngle $rotation"
                        )

                        val topWidth =
                            GeometryUtils.distance(startBottomLeft, startBottomRight)
                        val rectangleHeight = startTopLeft.y - startBottomLeft.y
                        val slopeTangent = Math.tan(Math.toRadians(slopeAngle))
                        val slopeCosine = GeometryUtils.cosineFromTangent(slopeTangent)

                        // progressWidth slides the wave one topWidth per cycle. For example, with
                        // topWidth 100 and fraction 0.5, the eight points sit at distances -25, 0,
                        // 25, 50, 75, 100, 125 and 150, so the path runs past the edge and the
                        // clip trims it.
                        val progressWidth = animationFraction * topWidth

                        // Each pair of quadratic curves bends one way by rectangleHeight / 8 and
                        // then the other, so one full wave spans topWidth. After a shift of one
                        // topWidth the shape matches the start, letting the repeat loop without a
                        // jump. The two branches differ only in which way the first bend goes.
                        if (rotation <= 0) {
                            val quarterWidth = progressWidth - (3f * topWidth / 4f)
                            val point1Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, quarterWidth
                            )
                            val halfWidth = progressWidth - (topWidth / 2f)
                            val point2Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, halfWidth
                            )
                            val threeQuarterWidth = progressWidth - (topWidth / 4f)
                            val point3Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, threeQuarterWidth
                            )
                            val point4Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, progressWidth
                            )

                            val quarter = progressWidth + (topWidth / 4f)
                            val point5Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, quarter
                            )
                            val half = progressWidth + (topWidth / 2f)
                            val point6Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, half
                            )
                            val threeQuarter = progressWidth + (3f * topWidth / 4f)
                            val point7Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, threeQuarter
                            )
                            val point8Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft,
                                slopeTangent,
                                slopeCosine,
                                progressWidth + topWidth
                            )

                            colorPath.moveTo(startBottomLeft.x, startBottomLeft.y)
                            colorPath.quadTo(
                                point1Bottom.x,
                                point1Bottom.y - rectangleHeight / 8,
                                point2Bottom.x,
                                point2Bottom.y
                            )
                            colorPath.quadTo(
                                point3Bottom.x,
                                point3Bottom.y + rectangleHeight / 8,
                                point4Bottom.x,
                                point4Bottom.y
                            )
                            colorPath.quadTo(
                                point5Bottom.x,
                                point5Bottom.y - rectangleHeight / 8,
                                point6Bottom.x,
                                point6Bottom.y
                            )
                            colorPath.quadTo(
                                point7Bottom.x,
                                point7Bottom.y + rectangleHeight / 8,
                                point8Bottom.x,
                                point8Bottom.y
                            )
                        } else {
                            val quarterWidth = progressWidth - (3f * topWidth / 4f)
                            val point1Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, quarterWidth
                            )
                            val halfWidth = progressWidth - (topWidth / 2f)
                            val point2Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, halfWidth
                            )
                            val threeQuarterWidth = progressWidth - (topWidth / 4f)
                            val point3Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, threeQuarterWidth
                            )
                            val point4Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, progressWidth
                            )

                            val quarter = progressWidth + (topWidth / 4f)
                            val point5Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, quarter
                            )
                            val half = progressWidth + (topWidth / 2f)
                            val point6Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, half
                            )
                            val threeQuarter = progressWidth + (3f * topWidth / 4f)
                            val point7Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft, slopeTangent, slopeCosine, threeQuarter
                            )
                            val point8Bottom = GeometryUtils.offsetPoint(
                                startBottomLeft,
                                slopeTangent,
                                slopeCosine,
                                progressWidth + topWidth
                            )

                            colorPath.moveTo(startBottomLeft.x, startBottomLeft.y)
                            colorPath.quadTo(
                                point1Bottom.x,
                                point1Bottom.y + rectangleHeight / 8,
                                point2Bottom.x,
                                point2Bottom.y
                            )
                            colorPath.quadTo(
                                point3Bottom.x,
                                point3Bottom.y - rectangleHeight / 8,
                                point4Bottom.x,
                                point4Bottom.y
                            )
                            colorPath.quadTo(
                                point5Bottom.x,
                                point5Bottom.y + rectangleHeight / 8,
                                point6Bottom.x,
                                point6Bottom.y
                            )
                            colorPath.quadTo(
                                point7Bottom.x,
                                point7Bottom.y - rectangleHeight / 8,
                                point8Bottom.x,
                                point8Bottom.y
                            )
                        }
                    } else {
                        // In the unrotated case, the same four-curve wave is laid in plain x,
                        // shifted right by animationFraction * fullWidth and bent by gapSize / 8
                        // rather than by the band height. End points use startBottomRight.y, which
                        // equals startBottomLeft.y here because no correction was applied.
                        val fullWidth = startBottomRight.x - startBottomLeft.x
                        val segmentWidth = BoardLayout.gapSize.toFloat()
                        colorPath.moveTo(startBottomLeft.x, startBottomLeft.y)
                        colorPath.quadTo(
                            (startBottomLeft.x - (3 * fullWidth / 4f)) + animationFraction * fullWidth,
                            startBottomLeft.y - segmentWidth / 8,
                            (startBottomLeft.x - (fullWidth / 2f)) + animationFraction * fullWidth,
                            startBottomRight.y
                        )
                        colorPath.quadTo(
                            (startBottomLeft.x - (fullWidth / 4f)) + animationFraction * fullWidth,
                            startBottomLeft.y + segmentWidth / 8,
                            startBottomLeft.x + animationFraction * fullWidth,
                            startBottomRight.y
                        )
                        colorPath.quadTo(
                            (startBottomRight.x - (3 * fullWidth / 4f)) + animationFraction * fullWidth,
                            startBottomLeft.y - segmentWidth / 8,
                            (startBottomRight.x - (fullWidth / 2f)) + animationFraction * fullWidth,
                            startBottomRight.y
                        )
                        colorPath.quadTo(
                            (startBottomRight.x - (fullWidth / 4f)) + animationFraction * fullWidth,
                            startBottomLeft.y + segmentWidth / 8,
                            startBottomRight.x + animationFraction * fullWidth,
                            startBottomRight.y
                        )
                    }
                } else {
                    // Without the wave, the edge is a straight line from startBottomLeft to
                    // startBottomRight.
                    colorPath.lineTo(startBottomLeft.x, startBottomLeft.y)
                    colorPath.lineTo(startBottomRight.x, startBottomRight.y)
                }
                // The far edge is pushed 2 px past colorHeight along y at both corners, and the
                // path then closes back at startBottomLeft.
                colorPath.lineTo(startTopRight.x, startTopRight.y + 2)
                colorPath.lineTo(startTopLeft.x, startTopLeft.y + 2)
                colorPath.lineTo(startBottomLeft.x, startBottomLeft.y)
                canvas.drawPath(colorPath, paint)
                // Jumps past the whole run just drawn. With codes [A, A, B, B, B], index 4 draws
                // the three B with count 3, index 1 draws the two A, and then -1 ends the loop.
                currentIndex -= consecutiveCount
            }
        } catch (ex: Exception) {
            Logger.logException(GameController::class.java.simpleName, ex)
        }
    }

    /**
     * Only stores the tube; no redraw is requested here, so the new colours appear on the next
     * draw the view gets.
     */
    fun setTube(tube: Tube) {
        this.tube = tube
    }
}
