/*
 * Resolves a cell's colour resource from a fixed 20-entry table by code, with one shared resource
 * for every masked cell.
 */
package com.selrivio.water.sort.puzzle.model

import com.selrivio.water.sort.puzzle.R

/**
 * One cell of water in a tube. id is unique per cell on the board; code is the colour code
 * (0..19). A masked cell keeps its code but shows the one "hidden" colour.
 */
class Color(val id: Int, val code: Int, private val isMasked: Boolean) {

    /**
     * Exposes the private flag; a masked cell's real code stays readable through code.
     */
    fun isMasked(): Boolean = isMasked

    /** The colour resource drawn for this cell. */
    fun getColorByColorCode(): Int = if (isMasked) R.color.water_color_masked else WATER_COLORS[code]

    companion object {
        /**
         * Indexed by code, so code 3 draws water_color_3. Masked cells never index it, and an
         * unmasked code outside 0..19 throws ArrayIndexOutOfBoundsException.
         */
        private val WATER_COLORS = intArrayOf(
            R.color.water_color_0, R.color.water_color_1, R.color.water_color_2, R.color.water_color_3,
            R.color.water_color_4, R.color.water_color_5, R.color.water_color_6, R.color.water_color_7,
            R.color.water_color_8, R.color.water_color_9, R.color.water_color_10, R.color.water_color_11,
            R.color.water_color_12, R.color.water_color_13, R.color.water_color_14, R.color.water_color_15,
            R.color.water_color_16, R.color.water_color_17, R.color.water_color_18, R.color.water_color_19
        )
    }
}
