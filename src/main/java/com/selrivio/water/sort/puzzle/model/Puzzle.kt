/*
 * Holds one puzzle's metadata and its grid. Difficulty and status are stored as enums but set and
 * read as numeric ids.
 */
package com.selrivio.water.sort.puzzle.model

import java.util.ArrayList

class Puzzle {
    var id: String? = null
    var creationTime = 0L
    var lastModificationTime = 0L
    private var difficultyLevel: DifficultyLevel? = null
    private var status: PuzzleStatus? = null
    var bestSolution = 0
    var isPuzzleUnlocked = false
    var isMasked = false
    var data = arrayListOf<ArrayList<Int>>()

    /**
     * The getter uses !!, so it throws until the setter has run. The setter throws for ids that
     * DifficultyLevel does not know.
     */
    var difficultyLevelId: Int
        get() = difficultyLevel!!.id()
        set(id) {
            difficultyLevel = DifficultyLevel.valueOf(id)
        }

    /**
     * As with difficultyLevelId, reading this before it has been set throws NullPointerException.
     */
    var statusId: Int
        get() = status!!.id()
        set(id) {
            status = PuzzleStatus.valueOf(id)
        }
}
