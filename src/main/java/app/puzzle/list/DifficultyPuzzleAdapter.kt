/*
 * Shows the puzzles of one difficulty as numbered circles in a RecyclerView. Each bind reads the
 * puzzle's win count from userDataMap and its unlock flag. A solved puzzle gets a filled style,
 * and a locked puzzle shows only a lock icon and ignores taps. Tapping an unlocked puzzle logs an
 * analytics event and opens the gameplay screen for that puzzle's id.
 */
package app.puzzle.list

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsLogger
import app.fenvelia.ClickDebouncer
import app.puzzle.images.PuzzleImagePaths
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.UserPuzzleData
import com.selrivio.water.sort.puzzle.view.activity.PuzzleGamePlayActivity

/**
 * Adapter for displaying puzzle levels as numbered buttons.
 */
class DifficultyPuzzleAdapter(
    private val puzzles: List<Puzzle>,
    private val difficultyLevel: DifficultyLevel,
    private var userDataMap: Map<String, UserPuzzleData>,
    private val context : Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var imageBasePath: String = PuzzleImagePaths.pathFor(ClickDebouncer.resolutionFor(context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val puzzle = puzzles[position]
        // The cast holds because onCreateViewHolder only ever creates PuzzleViewHolder.
        val vh = holder as PuzzleViewHolder

        // Apply background & text color based on completion
        val userData = userDataMap[puzzle.id]
        // A puzzle with no user data counts as zero wins. Both branches set the background and the
        // text colour, so a recycled holder never keeps the previous puzzle's style.
        if ((userData?.winCount ?: 0) > 0) {
            vh.numberText.setBackgroundResource(R.drawable.bg_blue_circle)
            vh.numberText.setTextColor(Color.parseColor("#7f4913"))
        } else {
            vh.numberText.setBackgroundResource(R.drawable.bg_transparent_circle)
            vh.numberText.setTextColor(Color.parseColor("#6d6d7c"))
        }

        if (puzzle.isPuzzleUnlocked.not()) {
            vh.lockIcon.visibility = View.VISIBLE
            // The number is cleared so that only the lock icon shows.
            vh.numberText.text = ""
            // A recycled holder must not keep the listener of a previously bound puzzle
            vh.container.setOnClickListener(null)
        } else {
            vh.lockIcon.visibility = View.GONE
            // The label is the 1-based list position, not the puzzle id, so position 0 shows "1".
            vh.numberText.text = (position + 1).toString()

            vh.container.setOnClickListener {
                // The lambda captures the position and puzzle from bind time.
                openPuzzle(position,puzzle,it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_puzzle_number, parent, false)
        return PuzzleViewHolder(view)
    }

    private fun openPuzzle(position: Int, puzzle: Puzzle, view: View) {
        AnalyticsLogger.logEvent(
            eventName = "PuzzleClicked",
            screenName = "PuzzleList",
            source = "DifficultySelectionScreen",
            label = "${difficultyLevel.puzzlePrefix()}${position + 1}"
        )
        val intent = Intent(context, PuzzleGamePlayActivity::class.java).apply {
            putExtra(PuzzleGamePlayActivity.extraPuzzleIdKey, puzzle.id)
        }
        context.startActivity(intent)
    }

    override fun getItemCount(): Int = puzzles.size

    /**
     * Looks up the three child views once per inflated item, so rebinding does not search the
     * layout again.
     */
    class PuzzleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberText: TextView = itemView.findViewById(R.id.numberText)
        val lockIcon: ImageView = itemView.findViewById(R.id.lockIcon)
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
    }
}
