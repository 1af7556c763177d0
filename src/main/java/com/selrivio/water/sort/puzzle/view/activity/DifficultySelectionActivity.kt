/*
 * Shows the puzzle grid for one difficulty level, with four buttons to switch level, and scrolls
 * the grid to the first puzzle the player has not won. The level is read at construction, and
 * onResume calls selectLevel, which stores the level, restyles the buttons and reloads puzzles and
 * user data through PuzzleDao in loadPuzzles, so the grid refreshes each time the screen comes
 * back. loadPuzzles also unlocks the first puzzle and logs progress analytics before handing the
 * data to DifficultyPuzzleAdapter.
 */
package com.selrivio.water.sort.puzzle.view.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import analytics.AnalyticsLogger
import app.puzzle.list.DifficultyPuzzleAdapter
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import databinding.ActivityDifficultySelectionBinding

class DifficultySelectionActivity : BaseActivity(), View.OnClickListener {
    /**
     * Current level; set in init before onCreate and replaced by selectLevel.
     */
    private var selectedLevel: DifficultyLevel
    private lateinit var binding: ActivityDifficultySelectionBinding
    private lateinit var adapter: DifficultyPuzzleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        binding = ActivityDifficultySelectionBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        AnalyticsLogger.logScreen("DifficultySelectionScreen")
        // The banner goes into a view of the binding, so this must follow inflation.
        adManager.showBannerAd(this@DifficultySelectionActivity, binding.bannerAdContainer)

        binding.recyclerView.apply {
            // Four columns, so a scroll target of index 9 lies in the third row.
            layoutManager = GridLayoutManager(this@DifficultySelectionActivity, 4)
            setHasFixedSize(true)
        }
        binding.easyButton.setOnClickListener(this)
        binding.mediumButton.setOnClickListener(this)
        binding.hardButton.setOnClickListener(this)
        binding.expertButton.setOnClickListener(this)
    }

    /**
     * Runs at construction, so selectedLevel has a value before onCreate and the first onResume.
     */
    init {
        selectedLevel = DifficultyLevel.selectedLevel()
    }

    private fun loadPuzzles() {
        val puzzles = PuzzleDao.getActivePuzzles(selectedLevel)

        // Every puzzle must have a non-null id; a null one throws here.
        val puzzleIds = puzzles.map { it.id!! }

        val puzzleUserDataMap = PuzzleDao.getUserPuzzleDataMap(puzzleIds)

        // Find the first unsolved puzzle so the grid can scroll to it
        var resumeIndex = 0
        for ((index, puzzle) in puzzles.withIndex()) {
            // The first puzzle of a level is unlocked if it isn't yet, both on the object handed
            // to the adapter and in storage.
            if (index == 0 && !puzzle.isPuzzleUnlocked) {
                puzzle.isPuzzleUnlocked = true
                PuzzleDao.unlockPuzzle(puzzle.id!!)
            }

            val userData = puzzleUserDataMap[puzzle.id]
            // A puzzle counts as unsolved with no user data or a win count of zero or less. The
            // first such puzzle logs its index and becomes the resume target, e.g. with puzzles 0
            // and 1 won and 2 not, the label is P_<description>_2, resumeIndex is 2 and the loop
            // stops.
            if (userData == null || userData.winCount <= 0) {
                when (selectedLevel) {
                    DifficultyLevel.EASY -> {
                        AnalyticsLogger.logEvent(
                            "EasyPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "P_${selectedLevel.description()}_$index",
                            "EasyLevel"
                        )
                    }

                    DifficultyLevel.MEDIUM -> {
                        AnalyticsLogger.logEvent(
                            "MediumPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "P_${selectedLevel.description()}_$index",
                            "MediumLevel"
                        )
                    }

                    DifficultyLevel.HARD -> {
                        AnalyticsLogger.logEvent(
                            "HardPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "P_${selectedLevel.description()}_$index",
                            "HardLevel"
                        )
                    }

                    else -> {
                        AnalyticsLogger.logEvent(
                            "ExpertPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "P_${selectedLevel.description()}_$index",
                            "ExpertLevel"
                        )
                    }
                }
                resumeIndex = index
                break
            } else if (index == puzzles.size - 1) {
                when (selectedLevel) {
                    DifficultyLevel.EASY -> {
                        AnalyticsLogger.logEvent(
                            "AllEasyPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "T_${selectedLevel.description()}_$index",
                            "EasyLevelCompleted"
                        )
                    }

                    DifficultyLevel.MEDIUM -> {
                        AnalyticsLogger.logEvent(
                            "AllMediumPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "T_${selectedLevel.description()}_$index",
                            "MediumLevelCompleted"
                        )
                    }

                    DifficultyLevel.HARD -> {
                        AnalyticsLogger.logEvent(
                            "AllHardPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "T_${selectedLevel.description()}_$index",
                            "HardLevelCompleted"
                        )
                    }

                    else -> {
                        AnalyticsLogger.logEvent(
                            "AllExpertPuzzlesSolved",
                            "DifficultySelectionScreen",
                            "T_${selectedLevel.description()}_$index",
                            "ExpertLevelCompleted"
                        )
                    }
                }
            }
        }

        // The adapter gets the same puzzle objects, including the unlock just made on the first
        // one, plus the user data map for win state.
        adapter = DifficultyPuzzleAdapter(puzzles, selectedLevel, puzzleUserDataMap, this)
        binding.recyclerView.adapter = adapter

        // Index 0 needs no scroll since the grid starts at the top; an empty list also leaves it
        // at 0.
        if (resumeIndex > 0) {
            val smoothScroller = object : LinearSmoothScroller(this) {
                // SNAP_TO_START brings the target row to the top edge rather than just into view.
                override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
            }
            smoothScroller.targetPosition = resumeIndex
            binding.recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Called for the current level on every resume and for a new level on click; each branch sets
     * all four button backgrounds and then reloads the grid.
     */
    private fun selectLevel(difficulty: DifficultyLevel) {
        selectedLevel = difficulty
        DifficultyLevel.setSelectedLevel(selectedLevel)
        when (difficulty) {
            DifficultyLevel.EASY -> {
                binding.easyButton.setBackgroundResource(R.drawable.ic_selected_green)
                binding.mediumButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.hardButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.expertButton.setBackgroundResource(R.drawable.ic_selected_red)
                loadPuzzles()
            }

            DifficultyLevel.MEDIUM -> {
                binding.easyButton.setBackgroundResource(R.drawable.ic_selected)
                binding.mediumButton.setBackgroundResource(R.drawable.ic_selected_blue)
                binding.hardButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.expertButton.setBackgroundResource(R.drawable.ic_selected_red)
                loadPuzzles()
            }

            DifficultyLevel.HARD -> {
                binding.easyButton.setBackgroundResource(R.drawable.ic_selected)
                binding.mediumButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.hardButton.setBackgroundResource(R.drawable.ic_selected_blue)
                binding.expertButton.setBackgroundResource(R.drawable.ic_selected_red)
                loadPuzzles()
            }

            else -> {
                binding.easyButton.setBackgroundResource(R.drawable.ic_selected)
                binding.mediumButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.hardButton.setBackgroundResource(R.drawable.ic_unselected)
                binding.expertButton.setBackgroundResource(R.drawable.ic_selected_red_1)
                loadPuzzles()
            }
        }
    }

    /**
     * Reads the binding, so it is only usable after onCreate has inflated the layout.
     */
    override val appOpenAdView: View
        get() = binding.appOpenAdLayout.appopenAdLoaderView

    override fun onClick(v: View) {
        // Any id other than the easy, medium or hard button takes the expert branch.
        when (v.id) {
            R.id.easyButton -> {
                // Clicking the level already shown does nothing: no event is logged and the grid
                // is not reloaded.
                if (selectedLevel != DifficultyLevel.EASY) {
                    AnalyticsLogger.logEvent(
                        "EasyLevelButtonClick",
                        "DifficultySelectionScreen",
                        "EasyLevelButtonClick",
                        "EasyLevelButtonClick"
                    )
                    selectLevel(DifficultyLevel.EASY)
                }
            }

            R.id.mediumButton -> {
                if (selectedLevel != DifficultyLevel.MEDIUM) {
                    AnalyticsLogger.logEvent(
                        "MediumLevelButtonClick",
                        "DifficultySelectionScreen",
                        "MediumLevelButtonClick",
                        "MediumLevelButtonClick"
                    )
                    selectLevel(DifficultyLevel.MEDIUM)
                }
            }

            R.id.hardButton -> {
                if (selectedLevel != DifficultyLevel.HARD) {
                    AnalyticsLogger.logEvent(
                        "HardLevelButtonClick",
                        "DifficultySelectionScreen",
                        "HardLevelButtonClick",
                        "HardLevelButtonClick"
                    )
                    selectLevel(DifficultyLevel.HARD)
                }
            }

            else -> {
                if (selectedLevel != DifficultyLevel.EXPERT) {
                    AnalyticsLogger.logEvent(
                        "ExpertLevelButtonClick",
                        "DifficultySelectionScreen",
                        "ExpertLevelButtonClick",
                        "ExpertLevelButtonClick"
                    )
                    selectLevel(DifficultyLevel.EXPERT)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the grid for the stored level; this is also the first load, since onCreate does
        // not load puzzles.
        selectLevel(selectedLevel)
    }
}
