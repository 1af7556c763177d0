/*
 * Seeds the puzzle tables with 40 easy and 3 medium puzzles and opens DifficultySelectionActivity.
 * It then checks, through the RecyclerView's holders and the backgrounds' resource ids, how the
 * grid shows solved, unsolved and locked puzzles, where it scrolls and which taps start
 * PuzzleGamePlayActivity. It also checks how a level switch restyles the buttons and reloads the
 * grid.
 */
package core

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.list.DifficultyPuzzleAdapter
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.PuzzleStatus
import com.selrivio.water.sort.puzzle.model.UserPuzzleData
import com.selrivio.water.sort.puzzle.view.activity.DifficultySelectionActivity
import com.selrivio.water.sort.puzzle.view.activity.PuzzleGamePlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Level buttons, the 4-column grid, unlock/solved state, scroll to the first unsolved, taps. */
@RunWith(RobolectricTestRunner::class)
class DifficultySelectionTest {

    /**
     * Builds an ACTIVE puzzle with an id such as EASY-5 and times of 1000 + n, so the times rise
     * with n. Its data is four tubes, two filled and two empty.
     */
    private fun puzzle(level: DifficultyLevel, n: Int, unlocked: Boolean) = Puzzle().apply {
        id = "${level.name}-$n"
        creationTime = 1_000L + n
        lastModificationTime = 1_000L + n
        difficultyLevelId = level.id()
        statusId = PuzzleStatus.ACTIVE.id()
        isPuzzleUnlocked = unlocked
        data = arrayListOf(arrayListOf(1, 2, 1, 2), arrayListOf(2, 1, 2, 1), arrayListOf(), arrayListOf())
    }

    @Before
    fun storePuzzles() {
        // Both tables are cleared first, so only these 43 puzzles and this progress exist.
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        db.delete("puzzle", null, null)
        db.delete("user_puzzle_data", null, null)
        // Easy: 40 puzzles, 0 stored locked, 1..13 unlocked, 0..12 solved; medium: 3 locked ones
        PuzzleDao.insertPuzzles((0 until 40).map { puzzle(DifficultyLevel.EASY, it, it in 1..13) } +
                (0 until 3).map { puzzle(DifficultyLevel.MEDIUM, it, false) })
        // A win count of 1 marks EASY-0 to EASY-12 solved, which makes EASY-13 the first unsolved
        // puzzle.
        for (n in 0..12) {
            PuzzleDao.saveUserPuzzleData(null, UserPuzzleData.Builder().id("EASY-$n").winCount(1).build())
        }
    }

    /**
     * The resource id the view's background drawable was loaded from, so tests can compare
     * drawables by id.
     */
    private fun bg(v: View) = shadowOf(v.background).createdFromResId

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, and the
     * cast then throws.
     */
    private fun holder(grid: RecyclerView, pos: Int) =
        grid.findViewHolderForAdapterPosition(pos) as DifficultyPuzzleAdapter.PuzzleViewHolder

    @Test
    fun gridShowsLevelAndOpensOnlyUnlockedPuzzles() {
        val activity = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        // Two seconds lets the screen's loading and scrolling settle.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val layout = grid.layoutManager as GridLayoutManager

        assertEquals(4, layout.spanCount)
        // On open only the easy puzzles are listed, all 40 of them.
        assertEquals(40, grid.adapter!!.itemCount)
        assertEquals(R.drawable.ic_selected_green, bg(activity.findViewById(R.id.easyButton)))
        assertEquals(R.drawable.ic_unselected, bg(activity.findViewById(R.id.mediumButton)))
        // First puzzle unlocked in storage too
        assertTrue(PuzzleDao.getPuzzle("EASY-0").isPuzzleUnlocked)
        // Scrolled so the row of the first unsolved puzzle (13) is at the top
        assertEquals(12, layout.findFirstVisibleItemPosition())

        val solved = holder(grid, 12)
        // A solved puzzle gets the blue circle and brown text.
        assertEquals(R.drawable.bg_blue_circle, bg(solved.numberText))
        assertEquals(Color.parseColor("#7f4913"), solved.numberText.currentTextColor)
        // Position 12 shows 13 because the numbers are one-based.
        assertEquals("13", solved.numberText.text.toString())
        val unsolved = holder(grid, 13)
        // Unsolved but unlocked: transparent circle and no lock.
        assertEquals(R.drawable.bg_transparent_circle, bg(unsolved.numberText))
        assertEquals(View.GONE, unsolved.lockIcon.visibility)
        val locked = holder(grid, 14)
        assertEquals(View.VISIBLE, locked.lockIcon.visibility)
        // A locked puzzle shows its lock instead of a number.
        assertEquals("", locked.numberText.text.toString())

        // Tapping a locked puzzle starts nothing.
        locked.container.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        unsolved.container.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PuzzleGamePlayActivity::class.java.name, started.component!!.className)
        // The tapped puzzle's id travels in the intent extra.
        assertEquals("EASY-13", started.getStringExtra(PuzzleGamePlayActivity.extraPuzzleIdKey))

        // Another level: the four buttons restyle, the grid reloads with its puzzles, its first unlocked
        activity.findViewById<TextView>(R.id.mediumButton).performClick()
        // One second lets the medium puzzles load.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Once deselected, easy changes from ic_selected_green to ic_selected, and expert shows
        // ic_selected_red.
        assertEquals(R.drawable.ic_selected, bg(activity.findViewById(R.id.easyButton)))
        assertEquals(R.drawable.ic_selected_blue, bg(activity.findViewById(R.id.mediumButton)))
        assertEquals(R.drawable.ic_unselected, bg(activity.findViewById(R.id.hardButton)))
        assertEquals(R.drawable.ic_selected_red, bg(activity.findViewById(R.id.expertButton)))
        // The grid now holds the 3 medium puzzles.
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(DifficultyLevel.MEDIUM, DifficultyLevel.selectedLevel())
        // MEDIUM-0 was stored locked and is unlocked by the switch, as EASY-0 was on open.
        assertTrue(PuzzleDao.getPuzzle("MEDIUM-0").isPuzzleUnlocked)
        // Tapping the first medium puzzle opens it, since it is now unlocked.
        holder(grid, 0).container.performClick()
        assertEquals("MEDIUM-0", shadowOf(activity).nextStartedActivity.getStringExtra(PuzzleGamePlayActivity.extraPuzzleIdKey))
    }
}
