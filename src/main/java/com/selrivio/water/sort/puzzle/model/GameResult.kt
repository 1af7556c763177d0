/*
 * Tracks the state of a game. WON and LEFT count as finished, while NONE and IN_PROCESS do not.
 */
package com.selrivio.water.sort.puzzle.model

enum class GameResult {
    NONE {
        override fun isGameFinished(): Boolean = false
    },
    IN_PROCESS {
        override fun isGameFinished(): Boolean = false
    },
    WON {
        override fun isGameFinished(): Boolean = true
    },
    LEFT {
        override fun isGameFinished(): Boolean = true
    };

    abstract fun isGameFinished(): Boolean
}
