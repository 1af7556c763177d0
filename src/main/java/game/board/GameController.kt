package game.board

import android.app.Activity
import android.content.Context
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.GameResult
import com.selrivio.water.sort.puzzle.model.Move
import com.selrivio.water.sort.puzzle.model.PausedGame
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.Tube
import databinding.ActivityPuzzleBinding

/**
 * Abstract interface for managing a puzzle game board.
 * Obtain an instance via [GameController.create].
 */
interface GameController {

    /**
     * Callers depend only on this interface; create always returns a PuzzleBoard.
     */
    companion object {
        fun create(
            activity: Activity,
            binding: ActivityPuzzleBinding,
            puzzle: Puzzle,
            pausedGame: PausedGame?
        ): GameController {
            return PuzzleBoard(activity, binding, puzzle, pausedGame)
        }
    }

    /**
     * Load a new puzzle to play.
     */
    fun loadPuzzle(puzzle: Puzzle)

    /**
     * Id of the next puzzle, or null after the last one.
     */
    val nextPuzzleId: String?

    /**
     * Get the tube at the given index.
     */
    fun getTube(index: Int): Tube

    /**
     * True when there is a pour in the move history to undo.
     */
    fun hasMoveToUndo(): Boolean

    /**
     * Get the number of moves made.
     */
    fun getMoveCount(): Int

    fun setMoveCount(moveCount: Int)

    /**
     * True while the board has only the puzzle's own tubes, so an extra tube can still be added.
     */
    fun canAddTube(): Boolean

    /**
     * Add one empty tube to the board.
     */
    fun addTube()

    /**
     * Handle user tube selection for pouring.
     */
    fun selectTube(tubeId: Int)

    /**
     * Index of the selected (raised) tube, or -1 when none is selected.
     */
    fun getSelectedTube(): Int

    /**
     * Raise the tube at the given index as the pour source.
     */
    fun raiseTube(index: Int)

    /**
     * Get the difficulty level of the current puzzle.
     */
    val difficulty: DifficultyLevel

    /**
     * Undo the given move: its cells go back from the target to the source.
     */
    fun undoMove(move: Move)

    /**
     * Get the last move that was applied.
     */
    fun getLastMove(): Move?

    /**
     * Indices of tubes locked by a running pour or fill.
     */
    val lockedTubes: HashSet<Int>

    /**
     * Find which tube is at the given coordinates.
     */
    fun findTubeAt(x: Float, y: Float): Int

    /**
     * Persist the current game state.
     */
    fun savePausedGame(context: Context, restart: Boolean = false)

    /**
     * Get the game result.
     */
    val result: GameResult

    fun interface ActionCallback {
        // A fun interface, so a Kotlin lambda can be passed where a callback is expected.
        fun run()
    }

    /**
     * Animate a pour move between tubes.
     */
    fun animateMove(from: Int, to: Int, callback: ActionCallback)

    /**
     * Animate a raised tube back down into place.
     */
    fun lowerTube(index: Int, callback: ActionCallback)

    /**
     * Number of the current puzzle within its level.
     */
    val puzzleNumber: Int

    /**
     * Check if an animation is currently in progress.
     */
    val isAnimating: Boolean
}
