/*
 * Turns cached puzzle records into Puzzle objects that are ready for play. PuzzleTemp holds the
 * raw cached fields. buildPuzzles copies those fields across and fills in the values that a fresh
 * puzzle needs.
 */
package com.selrivio.water.sort.puzzle.model

import java.util.ArrayList

class CachedPuzzleHolder {

    class PuzzleTemp {
        var id: String? = null
        var creationTime: Long = 0L
        var isMasked = false
        var bestSolution = 0
        var difficultyLevelId = 0
        var data = arrayListOf<ArrayList<Int>>()
    }

    /**
     * When this is null or empty, buildPuzzles returns an empty list instead of failing.
     */
    var puzzles: List<PuzzleTemp>? = null

    fun buildPuzzles(): List<Puzzle> {
        val puzzles = arrayListOf<Puzzle>()
        if (this.puzzles.isNullOrEmpty().not()) {
            this.puzzles.apply {
                this!!.forEach {
                    val puzzle = Puzzle()
                    puzzle.id = it.id
                    puzzle.difficultyLevelId = it.difficultyLevelId
                    puzzle.creationTime = it.creationTime
                    // A cached puzzle has never been modified, so its modification time starts
                    // equal to its creation time.
                    puzzle.lastModificationTime = it.creationTime
                    // Every puzzle built here starts as ACTIVE, whatever state it was cached in.
                    puzzle.statusId = PuzzleStatus.ACTIVE.id()
                    puzzle.bestSolution = it.bestSolution
                    puzzle.isMasked = it.isMasked
                    // This is a plain assignment, so the Puzzle and the cached record share one
                    // grid list, and edits to one show in the other.
                    puzzle.data = it.data

                    puzzles.add(puzzle)
                }
            }
        }
        return puzzles
    }

}
