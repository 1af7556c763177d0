/*
 * Holds a paused game's puzzle id, move history and current grid.
 */
package com.selrivio.water.sort.puzzle.model

import java.util.ArrayList

class PausedGame(
    val puzzleId: String,
    val moveHistory: ArrayList<Move>,
    val data: ArrayList<ArrayList<Int>>
)
