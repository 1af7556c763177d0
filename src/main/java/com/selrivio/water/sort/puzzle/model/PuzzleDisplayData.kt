package com.selrivio.water.sort.puzzle.model

/**
 * A puzzle's 1-based position among the active puzzles of its level, the ids of the puzzles
 * before and after it (after the last one: the first of the next level), and the level's total.
 */
class PuzzleDisplayData(
    val puzzleNum: Int,
    val nextPuzzleId: String?,
    val previousPuzzleId: String?,
    val totalPuzzles: Int
)
