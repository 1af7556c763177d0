/*
 * Computes tube and row sizes from the tube count and the view size, and stores them in shared
 * singleton fields that drawing code reads. `computeLayout` must run first. Until it does, every
 * size reads 0, and `getRowSizeY` also returns 0 because `scaleRatio` is 0. The tilt getters only
 * map small counts or indices to fixed angles and do not depend on the layout.
 */
package game.board

import android.content.Context
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.model.Tube

/**
 * Computes all sizing metrics for the puzzle board given tube count
 * and available canvas dimensions.
 */
object BoardLayout {

    var width = 0; private set
    var height = 0; private set
    var padding = 0f; private set
    private var margin = 0f
    var topMargin = 0.0; private set
    var rowHeight = 0.0; private set
    var tubeWidth = 0.0; private set
    var tubeHeight = 0.0; private set
    var tubeInnerWidth = 0.0; private set
    var gapSize = 0.0; private set
    var lowerGap = 0.0; private set
    var upperGap = 0.0; private set
    var rimGap = 0.0; private set
    var tubeInset = 0.0; private set

    private var rowSizeX = 21.0
    private var rowSizeY = 21.0
    private var tiltAngle0 = 22.250006
    private var tiltAngle1 = 52.97575
    private var tiltAngle2 = 66.06044
    private var tiltAngle3 = 72.50476
    private var tiltAngle4 = 89.0

    private var scaleRatio = 0.0

    fun getRowSizeY(): Double = rowSizeY * scaleRatio
    /**
     * A count of 0 gives 89 degrees, 1 gives about 72.5, and 2 gives about 66.1. Three or more,
     * and any negative count, give about 53.
     */
    fun getTiltForCount(count: Int) = when (count) {
        0 -> tiltAngle4
        1 -> tiltAngle3
        2 -> tiltAngle2
        else -> tiltAngle1
    }

    /**
     * Index 0 gives about 72.5 degrees, 1 about 66.1 and 2 about 53. Any other index gives about
     * 22.25.
     */
    fun getTiltForIndex(index: Int) = when (index) {
        0 -> tiltAngle3
        1 -> tiltAngle2
        2 -> tiltAngle1
        else -> tiltAngle0
    }

    fun computeLayout(context: Context, tubeCount: Int, viewWidth: Int, viewHeight: Int) {
        width = viewWidth
        height = viewHeight

        padding = context.resources.getDimension(R.dimen.dimen_8dp)
        margin = context.resources.getDimension(R.dimen.tube_margin)

        // The tube count picks a column count: 17 or more gives 9 columns, 15–16 gives 8, and so
        // on down to 7–8, which gives 4. Exactly 5 tubes gives 5 columns, and every other count
        // below 7 gives 4. The width, minus one margin between each pair of columns and padding on
        // both sides, is split evenly. For example, width 1080, margin 10, padding 20 and 10 tubes
        // give (1080 - 40 - 40) / 5 = 200.
        val columnWidth = when {
            tubeCount >= 17 -> (width - 8 * margin - 2 * padding) / 9.0
            tubeCount >= 15 -> (width - 7 * margin - 2 * padding) / 8.0
            tubeCount >= 13 -> (width - 6 * margin - 2 * padding) / 7.0
            tubeCount >= 11 -> (width - 5 * margin - 2 * padding) / 6.0
            tubeCount >= 9 -> (width - 4 * margin - 2 * padding) / 5.0
            tubeCount >= 7 -> (width - 3 * margin - 2 * padding) / 4.0
            tubeCount == 5 -> (width - 4 * margin - 2 * padding) / 5.0
            else -> (width - 3 * margin - 2 * padding) / 4.0
        }

        val thirdOfHeight = height / 3.0
        // The tube height is capped by both width and height. A 1080×2000 view gives min(514.3,
        // 666.7) = 514.3, and the width is 0.29629 of the height.
        val maxHeight = (width / 2.1).coerceAtMost(thirdOfHeight)
        val ratio = 0.29629

        var bh = maxHeight
        var bw = bh * ratio

        // A tube too wide for its column shrinks while keeping its aspect ratio. With 17 tubes the
        // column is (1080 - 80 - 40) / 9 ≈ 106.7, so the height becomes 360.
        if (bw > columnWidth) {
            bw = columnWidth
            bh = bw / ratio
        }

        tubeHeight = bh
        tubeWidth = bw
        // The ratio is 1 when no shrink happened and below 1 otherwise, for example 360 / 514.3 ≈
        // 0.7.
        scaleRatio = tubeHeight / maxHeight

        lowerGap = tubeHeight * 0.14035
        upperGap = tubeHeight * 0.04678
        rimGap = tubeHeight * 0.016569
        tubeInset = tubeWidth * 0.108552
        tubeInnerWidth = tubeWidth - 2.0 * tubeInset
        // A quarter of tubeHeight after removing lowerGap and rimGap.
        gapSize = (tubeHeight - lowerGap - rimGap) / Tube.MAX_COLORS

        val cornerRadius = gapSize * 1.2
        topMargin = cornerRadius

        // Up to 14 tubes, rows use two thirds of the vertical space left after two tube heights
        // and the top margin. Above 14 tubes they use half of it.
        rowHeight = if (tubeCount <= 14) {
            ((height - tubeHeight * 2 - cornerRadius) * 2) / 3.0
        } else {
            (height - tubeHeight * 2 - cornerRadius) / 2.0
        }
    }
}
