/*
 * Models one puzzle tube as a stack of up to four colors, with the last list element as the top.
 * Normal moves go through pushColor, which accepts a color only onto an empty tube or onto a top
 * of the same code, and through popColor. Undo uses pushColorOnUndo, which skips that check.
 * addTubeWithView places the view at startFPoint and stores it. The render methods then send
 * redraw requests to the ColorsView inside that container, so they must not run before it.
 */
package com.selrivio.water.sort.puzzle.model

import android.view.View
import android.view.ViewGroup
import game.board.BoardLayout
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.view.board.ColorsView

class Tube(var id: Int, val colors: ArrayList<Color>) {
    /**
     * Must be set before addCelebration, addTubeWithView or tubeCenterX, since each one asserts it
     * is non-null.
     */
    var startFPoint: FPoint? = null
    var tubeContainerView: ViewGroup? = null
    fun addCelebration(view: View, boardView: ViewGroup, width: Double, height: Double) {
        view.layoutParams = view.layoutParams.apply {
            this.height = height.toInt()
            this.width = width.toInt()
        }
        view.x = startFPoint!!.x
        view.y = startFPoint!!.y

        boardView.addView(view)
    }
    fun addTubeWithView(view: ViewGroup, boardView: ViewGroup) {
        view.layoutParams = view.layoutParams.apply {
            this.height = BoardLayout.tubeHeight.toInt()
            this.width = BoardLayout.tubeWidth.toInt()
        }
        view.x = startFPoint!!.x
        view.y = startFPoint!!.y
        // Stored before the ColorsView is bound and rendered, because every render method finds
        // that view through this container.
        tubeContainerView = view
        boardView.addView(view)
        (tubeContainerView!!.findViewById(R.id.colorsView) as ColorsView).setTube(this)
        renderColors()
    }

    /**
     * Gives a slot's offset inside the tube, where index 0 is the bottom slot. Index 3 sits at
     * lowerGap, and index 0 sits three gap sizes lower, at lowerGap + 3 * gapSize.
     */
    fun calculateColorStartPoint(index: Int): FPoint {
        return FPoint(
            BoardLayout.tubeInset.toFloat(),
            (
                    BoardLayout.lowerGap +
                            (Companion.MAX_COLORS - (index + 1)) *
                            BoardLayout.gapSize
                    ).toFloat()
        )
    }

    fun canAddColor(color: Color): Boolean {
        // Only the code is compared, so a color with a different id but the same code still
        // stacks. The -1 fallback is never reached, because an empty tube already returns true.
        return isEmpty() || (!isFull() && ((topColor()?.code ?: -1) == color.code))
    }

    /**
     * Copies each Color into a new object with the same id, code and mask flag, so moves on the
     * clone leave this tube alone. The start point and the view are not copied.
     */
    fun cloneTube(): Tube {
        val newTube = Tube(id, ArrayList())
        colors.forEach {
            val newColor = Color(it.id, it.code, it.isMasked())
            newTube.colors.add(newColor)
        }
        return newTube
    }

    fun color(atIndex: Int): Color {
        return colors[atIndex]
    }

    fun emptyColorSpots(): Int {
        return Companion.MAX_COLORS - colors.size
    }

    fun isEmpty(): Boolean {
        return colors.size == 0
    }

    fun isFull(): Boolean {
        return colors.size == Companion.MAX_COLORS
    }

    /**True when every color in the tube has the same code*/
    fun isHomogenous(): Boolean {
        return if (colors.size > 0) {
            val color = colors[0].code
            return colors.all { color == it.code }
        } else {
            //empty tube is considered homogeneous
            true
        }
    }

    fun isNotEmpty(): Boolean {
        return colors.size > 0
    }

    fun isNotFull(): Boolean {
        return colors.size < Companion.MAX_COLORS
    }

    /**
     * A tube counts as solved when it is empty, or when it holds all four slots and every one has
     * the same code; a partly filled tube of one code does not count.
     */
    fun isSolved(): Boolean {
        return isEmpty() || (isFull() && isHomogenous())
    }

    fun popColor(): Color? {
        return if (colors.size > 0) {
            //removes and returns the last element
            colors.removeAt(colors.size - 1)
        } else {
            null
        }
    }

    fun pushColor(color: Color): Boolean {
        if (canAddColor(color)) {
            colors.add(color)
            return true
        } else {
            return false
        }
    }

    /**
     * Skips the capacity and top-match check so that undo can put back any earlier state exactly.
     */
    fun pushColorOnUndo(color: Color): Boolean {
        colors.add(color)
        return true
    }

    fun renderColors() {
        (tubeContainerView!!.findViewById(R.id.colorsView) as ColorsView).reset()
    }

    fun renderColorsWithFraction(fraction: Float, type: Int) {
        (tubeContainerView!!.findViewById(R.id.colorsView) as ColorsView).setState(false, true, fraction,type)
    }

    fun renderColorsWithFractionAndWaveAnimation(fraction: Float,type: Int) {
        (tubeContainerView!!.findViewById(R.id.colorsView) as ColorsView).setState(true, true, fraction,type)
    }
    fun renderColorsWithWaveAnimation() {
        (tubeContainerView!!.findViewById(R.id.colorsView) as ColorsView).setState(true, false, 1f,1)
    }

    /**Top color may by null if there is no color*/
    fun topColor(): Color? {
        return if (colors.size > 0) colors[colors.size - 1] else null
    }

    /*
    top of the tube is colors[colors.size - 1]
    Counts the number of the homogeneous colors on the top of the tube.
     */
    fun topHomogenousColorCount(): Int {
        var color: Int
        var count = 0
        if (colors.size > 0) {
            color = colors[colors.size - 1].code

            //start at the top of the tube and go down
            // while colors are the same endIndex color, increase count.
            for (index in colors.size - 1 downTo 0) {
                if (color == colors[index].code) {
                    count++
                } else {
                    break
                }
            }
        }
        return count
    }

    fun tubeCenterX(): Float {
        // Horizontal center of the tube in board coordinates, half the tube width right of its
        // left edge.
        return (startFPoint!!.x + BoardLayout.tubeWidth / 2).toFloat()
    }

    companion object {
        const val MAX_COLORS = 4
    }
}
