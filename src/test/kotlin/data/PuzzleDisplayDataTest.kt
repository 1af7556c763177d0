/*
 * Checks where a puzzle sits within its level and which puzzles neighbour it, as
 * PuzzleDao.getPuzzleDisplayData reports them. Puzzles are inserted out of creation order, with
 * one of them inactive. The expected numbers therefore show that ordering follows creationTime
 * over active puzzles only, and that the next link crosses into the following level.
 */
package data

import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.PuzzleStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PuzzleDisplayDataTest {

    /**
     * Both timestamps take time, which orders puzzles within a level. The tube data is the same
     * for every puzzle because no expectation reads it.
     */
    private fun puzzle(id: String, level: DifficultyLevel, time: Long, status: PuzzleStatus = PuzzleStatus.ACTIVE) =
        Puzzle().apply {
            this.id = id
            difficultyLevelId = level.id()
            statusId = status.id()
            creationTime = time
            lastModificationTime = time
            data = arrayListOf(arrayListOf(3, 3, 3, 3), arrayListOf())
        }

    /**
     * Reloads the puzzle by id and flattens its display data to [position, next id, previous id,
     * total], so each case is a single list comparison.
     */
    private fun display(id: String) =
        PuzzleDao.getPuzzleDisplayData(PuzzleDao.getPuzzle(id)).run {
            listOf(puzzleNum, nextPuzzleId, previousPuzzleId, totalPuzzles)
        }

    @Test
    fun positionAndNeighboursWithinLevelAndAcrossItsEnd() {
        // Only the puzzle table is emptied; rows left from other tests would shift the positions
        // and totals.
        PuzzleDbHelper.getInstance()!!.writableDatabase!!.delete("puzzle", null, null)
        // Stored out of creation order, one inactive easy puzzle that must not count
        PuzzleDao.insertPuzzles(
            listOf(
                puzzle("easy-c", DifficultyLevel.EASY, 30),
                puzzle("easy-a", DifficultyLevel.EASY, 10),
                puzzle("easy-old", DifficultyLevel.EASY, 15, PuzzleStatus.INACTIVE),
                puzzle("easy-b", DifficultyLevel.EASY, 20),
                puzzle("medium-b", DifficultyLevel.MEDIUM, 50),
                puzzle("medium-a", DifficultyLevel.MEDIUM, 40),
                puzzle("expert-a", DifficultyLevel.EXPERT, 60),
            )
        )

        // easy-a has creationTime 10, the lowest of the active easy puzzles, so it is 1 of 3 with
        // no previous. easy-old at 15 is inactive and is not counted.
        assertEquals(listOf(1, "easy-b", null, 3), display("easy-a"))
        assertEquals(listOf(2, "easy-c", "easy-a", 3), display("easy-b"))
        // The last of a level goes on to the first of the next level
        assertEquals(listOf(3, "medium-a", "easy-b", 3), display("easy-c"))
        // The last level has nothing after it
        assertEquals(listOf(1, null, null, 1), display("expert-a"))
    }
}
