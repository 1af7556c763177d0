/*
 * Keeps a player's puzzle stats and a pending-upload flag. An instance is built either empty or
 * through the Builder, which copies every field into it. consume merges another record into this
 * one, so counts and the time never go down and the best move record only gets better.
 */
package com.selrivio.water.sort.puzzle.model

class UserPuzzleData() {
    var id: String? = null
    var winCount: Int = 0
    var loseCount: Int = 0
    var bestMoveRecord: Int = 0
    var upSyncPending: Boolean = false
    var lastModificationTime: Long = 0

    class Builder {
        var id: String? = null
        var winCount: Int = 0
        var loseCount: Int = 0
        var bestMoveRecord: Int = 0
        var upSyncPending: Boolean = false
        var lastModificationTime: Long = 0

        fun id(id: String?) = apply { this.id = id }

        fun winCount(winCount: Int) = apply { this.winCount = winCount }

        fun loseCount(loseCount: Int) = apply { this.loseCount = loseCount }

        fun bestMoveRecord(bestMoveRecord: Int) = apply { this.bestMoveRecord = bestMoveRecord }

        fun upSyncPending(upSyncPending: Boolean) = apply { this.upSyncPending = upSyncPending }

        fun lastModificationTime(lastModificationTime: Long) = apply { this.lastModificationTime = lastModificationTime }

        fun build() = UserPuzzleData(this)
    }

    constructor(b: Builder) : this() {
        id = b.id
        winCount = b.winCount
        loseCount = b.loseCount
        bestMoveRecord = b.bestMoveRecord
        upSyncPending = b.upSyncPending
        lastModificationTime = b.lastModificationTime
    }

    /**
     * Each field keeps the better of the two values, so merging the same record twice, or merging
     * records in any order, gives the same result.
     */
    fun consume(other: UserPuzzleData) {
        if (winCount < other.winCount) {
            winCount = other.winCount
        }

        if (loseCount < other.loseCount) {
            loseCount = other.loseCount
        }

        // 0 means no best move record yet
        if (other.bestMoveRecord != 0 && (bestMoveRecord == 0 || bestMoveRecord > other.bestMoveRecord)) {
            bestMoveRecord = other.bestMoveRecord
        }
        if (lastModificationTime < other.lastModificationTime) {
            lastModificationTime = other.lastModificationTime
        }
        // An upload pending on either side stays pending after the merge.
        upSyncPending = upSyncPending || other.upSyncPending
    }
}
