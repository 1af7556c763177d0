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
            rootView: ActivityPuzzleBinding,
            puzzle: Puzzle,
            pausedGame: PausedGame?
        ): GameController {
            return PuzzleBoard(activity, rootView, puzzle, pausedGame)
        }
    }

    /**
     * Load a new puzzle to play.
     */
    fun loadPuzzle(puzzle: Puzzle?)

    /**
     * May return null.
     */
    fun serialize(): String?

    /**
     * Get the tube at the given index.
     */
    fun getTube(index: Int): Tube?

    /**
     * Check if the puzzle has been solved.
     */
    fun hasWon(): Boolean

    /**
     * Get the number of moves made.
     */
    fun getMoveCount(): Int

    /**
     * Check if undo is available.
     */
    fun canUndo(): Boolean

    /**
     * Restart the puzzle from the beginning.
     */
    fun restart()

    /**
     * Handle user tube selection for pouring.
     */
    fun selectTube(score: Int)

    /**
     * Set difficulty / puzzle level.
     */
    fun setLevel(level: Int)

    /**
     * Get the difficulty level of the current puzzle.
     */
    fun getDifficultyLevel(): DifficultyLevel?

    /**
     * Apply a move programmatically.
     */
    fun applyMove(move: Move?)

    /**
     * Get the last move that was applied.
     */
    fun getLastMove(): Move?

    /**
     * Get indices of filled tubes.
     */
    fun getFilledTubeIndices(): HashSet<Int>

    /**
     * Find which tube is at the given coordinates.
     */
    fun findTubeAt(x: Float, y: Float): Int

    /**
     * Persist the current game state.
     */
    fun savePausedGame(context: Context, updateState: Boolean = false)

    /**
     * Get the game result.
     */
    fun getResult(): GameResult?

    fun interface ActionCallback {
        // A fun interface, so a Kotlin lambda can be passed where a callback is expected.
        fun performAction()
    }

    /**
     * Animate a pour move between tubes.
     */
    fun animateMove(from: Int, to: Int, callback: ActionCallback?)

    /**
     * Animate filling a tube.
     */
    fun animateFill(index: Int, callback: ActionCallback?)

    /**
     * Get total number of tubes on the board.
     */
    fun getTubeCount(): Int

    /**
     * Check if an animation is currently in progress.
     */
    fun isAnimating(): Boolean
}
