/*
 * Runs one water-sort puzzle screen. It picks the puzzle to play from a saved game, the forced
 * first puzzle, the intent id or the puzzle after a win, and waits until the board view has a
 * height before it builds or reuses a GameController. Taps on the board become select, raise,
 * lower and pour calls on that controller. The undo and extra-tube buttons spend PuzzleManager
 * points; without points, and without a remove-ads purchase, a rewards popup leads to a rewarded
 * ad whose reward grants points and spends one at once. Popups share binding.popupContainer, and
 * quit, restart, back and next-puzzle steps go through the integer codes of handleAction.
 */
package com.selrivio.water.sort.puzzle.view.activity

import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import ads.RewardedAdListener
import analytics.AnalyticsLogger
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.Callback
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.GameResult
import com.selrivio.water.sort.puzzle.model.PausedGame
import com.selrivio.water.sort.puzzle.model.SoundType
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import databinding.InlineRewardsBinding
import databinding.RewardsViewBinding
import game.board.GameController
import puzzle.sync.PuzzleManager
import app.monetization.InAppMarketManager
import prefs.PreferenceStore
import app.fenvelia.ClickDebouncer
import app.fenvelia.FenveLiaManager
import app.storage.Logger
import app.storage.SoundPlayer

class PuzzleGamePlayActivity : BaseGameActivity() {

    /**
     * True until action 4 clears it. While it is true, loadGameWhenBoardReady may read a saved
     * game or force the first puzzle, and it creates a new GameController; once it is false, the
     * existing controller is reused through loadPuzzle. Nothing here sets it back to true.
     */
    private var restoreSavedGame = true
    /**
     * Counts wins since the last finish ad and is compared for equality with getPuzzleCountForAd
     * for the selected level. With a count of 2, the first and second wins raise it to 1 and 2 and
     * load the next puzzle directly; the third win finds 2, resets it to 0 and shows the finish
     * ad.
     */
    private var winStreak = 0
    /**
     * Starts from the intent extra and may be replaced by the saved game's id or the first easy
     * puzzle. After a win it holds nextPuzzleId, which can be null. grantWinBonusIfEligible also
     * looks up the user's puzzle data with it.
     */
    private var currentPuzzleId: String? = null
    /**
     * Cleared in memory on every puzzle load, together with the stored preference.
     */
    private var showFirstHint = false
    /**
     * 2 selects the undo reward and any other value selects the extra-tube reward. The button that
     * opens the rewards panel sets it, and showRewardsPanel and onRewardGranted read it later, so
     * the value chosen at the panel decides which points the ad grants.
     */
    private var rewardType = 2

    override val appOpenAdView: View
        get() = binding.appOpenAdBinding.appopenAdLoaderView

    /**
     * Called from the callback of each pour. When the result reports the game finished, onGameWon
     * runs 500 ms later on the looper of the calling thread.
     */
    fun scheduleWinDialog() {
        if (gameController!!.result.isGameFinished()) {
            Handler().postDelayed({ this.onGameWon() }, 500L)
        }
    }

    /**
     * Never calls super, so system back leaves only through handleAction. Back is ignored while an
     * ad, the loading panel or no controller is present. A finished game is saved and then closed
     * with action 1, or with action 2 (finish ad) if a popup is open. An unfinished game closes an
     * open popup or otherwise goes to action 5.
     */
    override fun onBackPressed() {
        if (isAdVisible() || binding.loadingPanel.visibility == View.VISIBLE || gameController == null) {
            return
        }

        if (gameController!!.result.isGameFinished()) {
            gameController!!.savePausedGame(this)

            if (binding.popupContainer.visibility == View.VISIBLE) {
                handleAction(action = 2)
            } else {
                handleAction(1)
            }
        } else {
            if (binding.popupContainer.visibility == View.VISIBLE) {
                hidePopup()
            } else {
                handleAction(5)
            }
        }
    }

    /**
     * Wires the buttons and the board touch listener and reads the puzzle id. The puzzle itself is
     * loaded by loadGameWhenBoardReady, which waits until the board has a height.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logScreen("GamePlayScreen")

        binding.ivRestart.setOnClickListener {
            AnalyticsLogger.logEvent("RestartIconClick", "GamePlayScreen", "RestartIconClick", "RestartIconClick")
            ClickDebouncer.debounce(binding.ivRestart, this, object : Callback {
                override fun call(vararg params: Any?) {
                    showRestartPopup()
                }
            })
        }

        binding.ivUndoMove.setOnClickListener {
            AnalyticsLogger.logEvent("UndoIconClick", "GamePlayScreen", "UndoIconClick", "UndoIconClick")
            ClickDebouncer.debounce(binding.ivUndoMove, this, object : Callback {
                override fun call(vararg params: Any?) {

                    // Remove-ads purchasers skip the point check and always undo. Other players
                    // with zero or fewer undo points get the undo rewards panel instead.
                    if (!InAppMarketManager.isRemoveAdsPurchased() && PuzzleManager.getUndoPointCount(this@PuzzleGamePlayActivity) <= 0) {
                        rewardType = 2
                        showRewardsPanel()
                    } else {
                        // With exactly one point left, this undo spends the last one, so a
                        // rewarded ad starts loading now for the next request.
                        if (PuzzleManager.getUndoPointCount(this@PuzzleGamePlayActivity) == 1) {
                            adManager.loadRewardedAd(this@PuzzleGamePlayActivity)
                        }
                        undoLastMove()
                    }
                }
            })
        }

        binding.ivTubeAdd.setOnClickListener {
            ClickDebouncer.debounce(binding.ivTubeAdd, this, object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsLogger.logEvent(
                        "ExtraTubeIconClick",
                        "GamePlayScreen",
                        "ExtraTubeIconClick",
                        "ExtraTubeIconClick"
                    )
                    // Same gate as undo, but with hint points. No points and no remove-ads
                    // purchase opens the tube rewards panel; otherwise a tube is added at once.
                    if (!InAppMarketManager.isRemoveAdsPurchased() && PuzzleManager.getHintPoints(
                            this@PuzzleGamePlayActivity
                        ) <= 0
                    ) {
                        rewardType = 1
                        showRewardsPanel()
                    } else {
                        useHint()
                    }
                }
            })
        }

        binding.ivSound.setOnClickListener {
            ClickDebouncer.debounce(binding.ivSound, this, object : Callback {
                override fun call(vararg params: Any?) {
                    // Toggles the stored sound setting and swaps the icon. When sound is turned
                    // on, ON is saved before the tick is played; when it is turned off, nothing
                    // plays.
                    if (PuzzleManager.loadSetting(
                            this@PuzzleGamePlayActivity,
                            SettingType.SOUND
                        ) == SettingStatus.OFF
                    ) {
                        PuzzleManager.saveSetting(
                            this@PuzzleGamePlayActivity,
                            SettingType.SOUND,
                            SettingStatus.ON
                        )
                        binding.ivSound.setImageDrawable(resources.getDrawable(R.drawable.sound_on))
                        SoundPlayer.playSoundIfEnabled(
                            this@PuzzleGamePlayActivity,
                            SoundType.TICK
                        )

                        AnalyticsLogger.logEvent(
                            "GamePlaySoundIconClick",
                            "GamePlayScreen",
                            "GamePlaySoundIconClick",
                            "ON"
                        )
                    } else {
                        AnalyticsLogger.logEvent(
                            "GamePlaySoundIconClick",
                            "GamePlayScreen",
                            "GamePlaySoundIconClick",
                            "OFF"
                        )
                        PuzzleManager.saveSetting(
                            this@PuzzleGamePlayActivity,
                            SettingType.SOUND,
                            SettingStatus.OFF
                        )
                        binding.ivSound.setImageDrawable(resources.getDrawable(R.drawable.sound_off))
                    }
                }
            })
        }

        // Every event returns true, ACTION_DOWN included, so the board keeps receiving the gesture
        // and its ACTION_UP reaches handleBoardTouch.
        binding.gameBoard.setOnTouchListener { _, event ->
            handleBoardTouch(
                event
            )
        }

        // May be null. loadGameWhenBoardReady can replace it and finishes the activity if it is
        // still null there.
        currentPuzzleId = intent.getStringExtra(EXTRA_PUZZLE_ID)
        // The forced first puzzle is offered only until this preference is set in
        // loadGameWhenBoardReady.
        showFirstHint = !PreferenceStore.getBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN")
    }

    // First tap selects a source tube; the next tap pours into a target tube or changes the selection.
    private fun handleBoardTouch(event: MotionEvent): Boolean {
        // Taps during an animation, or before a controller exists, are consumed and dropped, so no
        // new move starts while one is animating.
        if (gameController == null || gameController!!.isAnimating) {
            return true
        }

        // Only ACTION_UP acts, so one tap is one selection step. getSelectedTube() is the raised
        // tube's index, with -1 meaning nothing is selected.
        if (event.action == MotionEvent.ACTION_UP) {
            if (gameController!!.getSelectedTube() == -1) {
                // findTubeAt returns -1 for a miss, so this may select nothing. A miss or an empty
                // tube is cleared again below, and only a non-empty tube is raised.
                gameController!!.selectTube(gameController!!.findTubeAt(event.x, event.y))
                if (gameController!!.getSelectedTube() != -1 && gameController!!.getTube(gameController!!.getSelectedTube()).isNotEmpty()) {
                    val sourceTube = gameController!!.getSelectedTube()
                    gameController!!.raiseTube(sourceTube)
                    return true
                } else {
                    gameController!!.selectTube(-1)
                }
            } else {
                val tubeIndex = gameController!!.findTubeAt(event.x, event.y)
                // A miss while a tube is raised does nothing and keeps the selection.
                if (tubeIndex != -1) {
                    // Tapping the selected tube again drops it back with lowerTube and clears
                    // the selection, without pouring.
                    if (tubeIndex == gameController!!.getSelectedTube()) {
                        gameController!!.lowerTube(gameController!!.getSelectedTube(), object : GameController.ActionCallback {
                            override fun run() {}
                        })
                        gameController!!.selectTube(-1)
                    } else {
                        val destinationTube = tubeIndex
                        val sourceTube = gameController!!.getSelectedTube()
                        // The tap moves the selection instead of pouring when the target is full,
                        // or when it is not empty and its top colour code differs from the
                        // source's top. Example: source topped red and target topped blue with
                        // room means the target becomes the selection. An empty target, or a
                        // red-topped target with room, falls through to animateMove. The !! on
                        // topColor relies on the target being non-empty here and on the source
                        // having been non-empty when it was raised.
                        if (!gameController!!.getTube(destinationTube).isEmpty() &&
                            (gameController!!.getTube(destinationTube).isNotFull() && gameController!!.getTube(
                                destinationTube
                            ).topColor()!!.code != gameController!!.getTube(sourceTube)
                                .topColor()!!.code ||
                                    !gameController!!.getTube(destinationTube).isNotFull())
                        ) {
                            gameController!!.lowerTube(gameController!!.getSelectedTube(), object : GameController.ActionCallback {
                                override fun run() {}
                            })
                            gameController!!.selectTube(tubeIndex)
                            gameController!!.raiseTube(gameController!!.getSelectedTube())
                            return true
                        }

                        // Its callback is where the win check starts, after the move has been
                        // animated.
                        gameController!!.animateMove(
                            sourceTube,
                            destinationTube,
                            object : GameController.ActionCallback {
                                override fun run() {
                                    scheduleWinDialog()
                                }
                            })
                    }
                }
            }
        }
        return true
    }

    /**
     * The rewarded-ad callbacks read a visible container as the loading panel still being open,
     * and only then do they show a loaded ad or close the panel.
     */
    private fun isOverlayVisible(): Boolean {
        return binding.popupContainer.visibility == View.VISIBLE
    }

    private fun showRestartPopup() {
        // A view already inside a parent cannot be added to another one, so initPopupBinding is
        // called while the shared binding is still attached from an earlier popup.
        if (popupBinding!!.root.parent != null) {
            initPopupBinding()
        }

        popupBinding!!.tvTitle.text = resources.getString(R.string.restart_popup_title)
        popupBinding!!.tvQuitCTA.text = resources.getString(R.string.ll_back_to_menu)

        // The CTA logs the restart and, on the first result ever, FirstPuzzleResult, then hands
        // off to action 3.
        popupBinding!!.tvQuitCTA.setOnClickListener {
            ClickDebouncer.debounce(popupBinding!!.tvQuitCTA, this, object : Callback {
                override fun call(vararg params: Any?) {
                    hidePopup()
                    // Saved as a restart before action 3 runs the finish ad with 4.
                    gameController!!.savePausedGame(this@PuzzleGamePlayActivity, true)

                    AnalyticsLogger.logEvent(
                        "PuzzleRestarted",
                        "GamePlayScreen",
                        DifficultyLevel.selectedLevel().description(),
                        gameController!!.puzzleNumber.toString()
                    )

                    // Restart, quit and win all check and set this same flag, so only the first of
                    // them logs FirstPuzzleResult.
                    if (!AnalyticsLogger.hasFlag(
                            this@PuzzleGamePlayActivity,
                            "FIRSTTIME_SINGLEPLAYER_RESULT"
                        )
                    ) {
                        AnalyticsLogger.logEvent(
                            "FirstPuzzleResult",
                            "GamePlayScreen",
                            DifficultyLevel.selectedLevel()
                                .description() + "_" + gameController!!.puzzleNumber,
                            "Restarted"
                        )
                        AnalyticsLogger.setFlag(
                            this@PuzzleGamePlayActivity,
                            "FIRSTTIME_SINGLEPLAYER_RESULT",
                            true
                        )
                    }
                    handleAction(3)
                }
            })
        }

        popupBinding!!.ivActionClose.setOnClickListener {
            AnalyticsLogger.logEvent(
                "RestartPopupClose",
                "GamePlayScreen",
                "RestartPopupClose",
                "RestartPopupClose"
            )
            ClickDebouncer.debounce(popupBinding!!.ivActionClose, this, object : Callback {
                override fun call(vararg params: Any?) {
                    hidePopup()
                }
            })
        }

        // The view is added, animated and then made visible. onBackPressed and isOverlayVisible
        // treat that visible container as an open popup.
        binding.popupContainer.addView(popupBinding!!.root)
        FenveLiaManager.animatePopupIn(popupBinding!!.clActionPopupRoot)
        binding.popupContainer.visibility = View.VISIBLE
    }

    private fun undoLastMove() {

        // Undo only proceeds when the game isn't finished, hasMoveToUndo() reports a move to undo,
        // nothing is animating and no tube is locked.
        if (gameController!!.result.isGameFinished() || !gameController!!.hasMoveToUndo() || gameController!!.isAnimating || !gameController!!.lockedTubes.isEmpty()) {
            return
        }

        // A null last move means nothing is undone and no point is spent.
        val lastMove = gameController!!.getLastMove()
        if (lastMove != null) {
            // Any raised tube is lowered and the selection cleared before undoMove changes the
            // tubes; both branches end with the selection at -1.
            if (gameController!!.getSelectedTube() != -1) {
                gameController!!.lowerTube(gameController!!.getSelectedTube(), object : GameController.ActionCallback {
                    override fun run() {}
                })
                gameController!!.selectTube(-1)
            } else {
                gameController!!.selectTube(-1)
            }

            gameController!!.undoMove(lastMove)
            // The point is spent only after an undo has run. Remove-ads purchasers spend it too,
            // although their counter is hidden.
            PuzzleManager.consumeUndoPoint(this)
            refreshCounters()
        }
    }

    /**
     * Hides the counters for remove-ads purchasers but never shows them again here. Both counts
     * are written as text whether or not they are visible.
     */
    private fun refreshCounters() {
        if (InAppMarketManager.isRemoveAdsPurchased()) {
            binding.undoCountText.visibility = View.GONE
            binding.undoCountIcon.visibility = View.GONE
            binding.hintCountText.visibility = View.GONE
            binding.ivHint.visibility = View.GONE
        }
        binding.undoCountText.text = PuzzleManager.getUndoPointCount(this).toString()
        binding.hintCountText.text = PuzzleManager.getHintPoints(this).toString()
    }

    /**
     * Follows the same shared-popup steps as showRestartPopup, with quit texts. Its CTA saves the
     * game without the restart flag and goes to action 2.
     */
    private fun showQuitPopup() {

        if (popupBinding!!.root.parent != null) {
            initPopupBinding()
        }

        popupBinding!!.tvQuitCTA.text = resources.getString(R.string.live_quit_left_cta)
        popupBinding!!.tvTitle.text = resources.getString(R.string.live_quit_title)

        popupBinding!!.tvQuitCTA.setOnClickListener { v: View? ->
            ClickDebouncer.debounce(
                popupBinding!!.tvQuitCTA,
                this,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        hidePopup()
                        gameController!!.savePausedGame(this@PuzzleGamePlayActivity)

                        AnalyticsLogger.logEvent(
                            "GameLeftInMiddle",
                            "GamePlayScreen",
                            gameController!!.difficulty.description(),
                            gameController!!.puzzleNumber.toString()
                        )

                        if (!AnalyticsLogger.hasFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                            AnalyticsLogger.logEvent(
                                "FirstPuzzleResult",
                                "GamePlayScreen",
                                DifficultyLevel.selectedLevel()
                                    .description() + "_" + gameController!!.puzzleNumber,
                                "GameLeftInMiddle"
                            )
                            AnalyticsLogger.setFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT",
                                true
                            )
                        }
                        handleAction(2)
                    }
                })
        }

        popupBinding!!.ivActionClose.setOnClickListener { v: View? ->
            AnalyticsLogger.logEvent(
                "BackPressPopupClose",
                "GamePlayScreen",
                "BackPressPopupClose",
                "BackPressPopupClose"
            )
            ClickDebouncer.debounce(
                popupBinding!!.ivActionClose,
                this,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        hidePopup()
                    }
                })
        }

        binding.popupContainer.addView(popupBinding!!.root)
        FenveLiaManager.animatePopupIn(popupBinding!!.clActionPopupRoot)
        binding.popupContainer.visibility = View.VISIBLE
    }

    /**
     * Preloads a rewarded ad when either counter is exactly 0, and sets the sound icon from the
     * stored setting.
     */
    override fun onResume() {
        super.onResume()

        if (PuzzleManager.getUndoPointCount(this) == 0 || PuzzleManager.getHintPoints(
                this
            ) == 0
        ) {
            adManager.loadRewardedAd(this)
        }

        if (PuzzleManager.loadSetting(this, SettingType.SOUND) == SettingStatus.ON) {
            binding.ivSound.setImageDrawable(resources.getDrawable(R.drawable.sound_on))
        } else {
            binding.ivSound.setImageDrawable(resources.getDrawable(R.drawable.sound_off))
        }
    }

    /**
     * Shared by the extra-tube button and onRewardGranted. It always spends one hint point,
     * remove-ads purchasers included.
     */
    private fun useHint() {
        // The selection is cleared before addTube() so no index refers to the old layout.
        if (gameController!!.getSelectedTube() != -1) {
            gameController!!.selectTube(-1)
        }
        gameController!!.addTube()
        // The add-tube button and hint counters are hidden after one use. loadGameWhenBoardReady shows
        // them again for a puzzle where canAddTube() is true.
        binding.ivTubeAdd.visibility = View.GONE
        binding.tubeAddCount.visibility = View.GONE
        binding.hintCountText.visibility = View.GONE
        binding.ivHint.visibility = View.GONE
        PuzzleManager.consumeHintPoint(this)
        refreshCounters()
    }

    /**
     * While restoreSavedGame is true, the puzzle is chosen in this order: a resumed saved game's
     * id, then the first easy puzzle while showFirstHint holds, then the intent's id. After action
     * 4 it is the nextPuzzleId set by onGameWon.
     */
    override fun loadGameWhenBoardReady() {
        if (binding.gameBoard.height > 0) {
            val resumeGame = intent.getBooleanExtra(RESUME_GAME_EXTRA, false)
            var savedGame: PausedGame? = null
            // If resuming finds no saved game, savedGame stays null and the intent's id is kept.
            if (restoreSavedGame && resumeGame) {
                savedGame = PreferenceStore.getPausedGame(this)
                if (savedGame != null) {
                    currentPuzzleId = savedGame.puzzleId
                }
            } else if (restoreSavedGame && showFirstHint) {
                currentPuzzleId = PuzzleDao.getFirstEasyPuzzleId()
            }

            // With no puzzle to play, the case is logged and the activity finishes. Example:
            // resuming with no saved game and no id logs pausedGameNull with pausedGameNull_true
            // as every parameter, then GamePlayPuzzleIdNull with GamePlayPuzzleIdNull_true twice
            // and pausedGameNull_true.
            if (currentPuzzleId == null) {
                val event = if (savedGame == null) {
                    "pausedGameNull"
                } else {
                    "pausedGameNotNull"
                }

                val paramOne = if (savedGame == null) {
                    "pausedGameNull_" + resumeGame
                } else {
                    "pausedGameNotNull_" + resumeGame
                }

                val paramTwo = if (savedGame == null) {
                    "pausedGameNull_" + resumeGame
                } else {
                    "pausedGameNotNull_" + resumeGame
                }

                AnalyticsLogger.logEvent(
                    event,
                    paramOne,
                    paramTwo,
                    "${if (savedGame == null) "pausedGameNull" else "pausedGameNotNull"}_$resumeGame"
                )
                AnalyticsLogger.logEvent(
                    "GamePlayPuzzleIdNull",
                    "GamePlayPuzzleIdNull_" + resumeGame,
                    "GamePlayPuzzleIdNull_" + resumeGame,
                    event + "_" + resumeGame
                )

                // The stored paused game is cleared only when resuming, so a later resume does not
                // read it again.
                if (resumeGame) {
                    PreferenceStore.savePausedGame(this, null)
                }

                finish()
                return
            }

            val puzzle = PuzzleDao.getPuzzle(currentPuzzleId!!)
            // The selected level follows the loaded puzzle. DifficultyLevel.selectedLevel() is
            // read afterwards for analytics and for the ad threshold in onGameWon.
            DifficultyLevel.setSelectedLevel(DifficultyLevel.valueOf(puzzle.difficultyLevelId))
            // The first load creates the controller, with savedGame possibly null. Loads after
            // action 4 reuse it; it is non-null then, because reaching a win needs a controller.
            if (restoreSavedGame) {
                gameController = GameController.create(this, binding, puzzle, savedGame)
            } else {
                gameController!!.loadPuzzle(puzzle)
            }

            // Cleared for any puzzle, not only the forced one, so a resumed game also ends the
            // first-game offer.
            showFirstHint = false
            PreferenceStore.putBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)

            binding.levelNameText.text = gameController!!.difficulty.levelName().toString()
            val levelStringText = getString(R.string.puzzle_level_text)
            // Example: puzzleNumber 12 gives the puzzle_level_text string, a space, then 12.
            binding.levelText.text = "$levelStringText ${gameController!!.puzzleNumber}"
            refreshCounters()

            // This runs after refreshCounters, so these settings are the final ones for the hint
            // views. useHint hides them again once a tube has been added.
            if (!gameController!!.canAddTube()) {
                binding.ivTubeAdd.visibility = View.GONE
                binding.tubeAddCount.visibility = View.GONE
                binding.hintCountText.visibility = View.GONE
                binding.ivHint.visibility = View.GONE
            } else {
                binding.ivTubeAdd.visibility = View.VISIBLE
                binding.tubeAddCount.visibility = View.VISIBLE
                binding.hintCountText.visibility = View.VISIBLE
                binding.ivHint.visibility = View.VISIBLE
            }
        } else {
            // The board has no height before layout, so this retries every 50 ms on the board's
            // queue until it does.
            binding.gameBoard.postDelayed({ loadGameWhenBoardReady() }, 50L)
        }
    }

    /**
     * Runs 500 ms after the winning pour. The bonus is granted first, while currentPuzzleId still
     * names the won puzzle, because the delayed block replaces it with the next id.
     */
    private fun onGameWon() {

        grantWinBonusIfEligible()
        binding.winAnimation.visibility = View.VISIBLE
        binding.winAnimation.speed = 2.0f
        binding.winAnimation.playAnimation()
        SoundPlayer.playSoundIfEnabled(this, SoundType.WIN_GAME)

        // After 2 s of animation, no next level and no next puzzle closes the screen: action 1, or
        // action 2 when winStreak reaches the ad count. Otherwise the next puzzle loads through
        // action 4, or through a finish ad with action 3 when the count is reached.
        binding.winAnimation.postDelayed({
            binding.winAnimation.visibility = View.GONE
            // The next puzzle's id becomes currentPuzzleId, which loadGameWhenBoardReady loads on
            // action 4.
            currentPuzzleId = gameController!!.nextPuzzleId
            AnalyticsLogger.logEvent(
                "GamePuzzleWon",
                "GamePlayScreen",
                DifficultyLevel.selectedLevel().description(),
                DifficultyLevel.selectedLevel().description() + "_" + gameController!!.puzzleNumber
            )
            if (!AnalyticsLogger.hasFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                AnalyticsLogger.logEvent(
                    "FirstPuzzleResult",
                    "GamePlayScreen",
                    DifficultyLevel.selectedLevel().description() + "_" + gameController!!.puzzleNumber,
                    "GamePuzzleWon"
                )
                AnalyticsLogger.setFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }

            // winStreak is not incremented on this branch, where no content follows.
            if (gameController!!.difficulty.nextLevel() == null && currentPuzzleId == null) {
                if (winStreak == RemoteConfigHelper.getPuzzleCountForAd(
                        DifficultyLevel.selectedLevel()
                    )
                ) {
                    winStreak = 0
                    handleAction(2)
                } else {
                    handleAction(1)
                }
            } else {
                if (winStreak == RemoteConfigHelper.getPuzzleCountForAd(
                        DifficultyLevel.selectedLevel()
                    )
                ) {
                    winStreak = 0
                    handleAction(3)
                } else {
                    winStreak++
                    handleAction(4)
                }
            }
        }, 2000L)
    }

    /**
     * Grants undo points only when this puzzle's stored winCount is exactly 1 and the result is
     * WON at EASY, MEDIUM, HARD or EXPERT. Every branch grants the same easyWinUndoRewardPoints
     * amount; only the analytics event name differs. Any other level or result grants nothing.
     */
    private fun grantWinBonusIfEligible() {

        if (PuzzleDao.getUserPuzzleData(currentPuzzleId).winCount != 1) {
            return
        }

        if (gameController!!.difficulty == DifficultyLevel.EASY && gameController!!.result == GameResult.WON) {
            AnalyticsLogger.logEvent(
                "EasyWinUndoRewardPointsAdded",
                "GamePlayScreen",
                "EasyWinUndoRewardPointsAdded",
                "EasyWinUndoRewardPointsAdded"
            )
            grantUndoReward()
            return
        }

        if (gameController!!.difficulty == DifficultyLevel.MEDIUM && gameController!!.result == GameResult.WON) {
            AnalyticsLogger.logEvent(
                "MediumWinUndoRewardPointsAdded",
                "GamePlayScreen",
                "MediumWinUndoRewardPointsAdded",
                "MediumWinUndoRewardPointsAdded"
            )
            grantUndoReward()
            return
        }

        if (gameController!!.difficulty == DifficultyLevel.HARD && gameController!!.result == GameResult.WON) {
            AnalyticsLogger.logEvent(
                "HardWinUndoRewardPointsAdded",
                "GamePlayScreen",
                "HardWinUndoRewardPointsAdded",
                "HardWinUndoRewardPointsAdded"
            )
            grantUndoReward()
            return
        }

        if (gameController!!.difficulty == DifficultyLevel.EXPERT && gameController!!.result == GameResult.WON) {
            AnalyticsLogger.logEvent(
                "ExpertWinUndoRewardPointsAdded",
                "GamePlayScreen",
                "ExpertWinUndoRewardPointsAdded",
                "ExpertWinUndoRewardPointsAdded"
            )
            grantUndoReward()
            return
        }
    }

    /**
     * Adds easyWinUndoRewardPoints, converted with toInt(), and shows the same number in a toast.
     * Example: a value of 3 adds 3 points and shows +3 followed by the undo string.
     */
    private fun grantUndoReward() {
        PuzzleManager.addUndoPoints(this, RemoteConfigHelper.easyWinUndoRewardPoints.toInt())
        Toast.makeText(
            this,
            "+" + RemoteConfigHelper.easyWinUndoRewardPoints.toInt() + " " + resources.getString(R.string.ll_undo),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The codes are: 1 allows screen sleep and finishes; 2 and 3 show the finish ad, passing 1 and
     * 4; 4 plays the next puzzle; 5 handles back during play. Other codes do nothing. An exception
     * from any branch is logged through Logger and not rethrown.
     */
    override fun handleAction(action: Int) {

        try {
            when (action) {
                1 -> {
                    allowScreenSleep()
                    finish()
                }
                2 -> showGameFinishAd(1)
                3 -> showGameFinishAd(4)
                4 -> {
                    // Makes loadGameWhenBoardReady reuse the current controller instead of restoring a
                    // saved game or forcing the first puzzle.
                    restoreSavedGame = false
                    // The interstitial is requested, and then the next puzzle is loaded in the
                    // same call.
                    adManager.showInterstitialAd(this)
                    loadGameWhenBoardReady()
                }
                // A finished game goes to the finish ad; an unfinished one asks first through the
                // quit popup.
                5 -> if (gameController!!.result.isGameFinished()) {
                    handleAction(2)
                } else {
                    showQuitPopup()
                }
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Sets a new listener on every call. A loaded ad is then shown at once; otherwise the loading
     * panel is shown and the ad waits for onRewardedAdLoaded.
     */
    private fun showRewardedAd() {
        val activity = this@PuzzleGamePlayActivity
        adManager.setAdListener(object : RewardedAdListener {
            // A loaded ad is shown only while the container is still visible. If the panel was
            // closed first, the ad is not shown from here.
            override fun onRewardedAdLoaded() {
                if (activity.isOverlayVisible()) {
                    activity.hidePopup(false)
                    AnalyticsLogger.logEvent(
                        "RewardVideoLoaderWatch",
                        "RewardVideoLoaderWatch",
                        "RewardVideoLoaderWatch",
                        "RewardVideoLoaderWatch"
                    )
                    activity.adManager.showRewardedAd(activity)
                }
            }

            // Failures only remove the loading panel. No points are granted and nothing is retried
            // here.
            override fun onRewardedAdLoadFailed(errorMessage: String) {
                if (activity.isOverlayVisible()) {
                    activity.hidePopup(false)
                }
            }

            override fun onRewardedAdShowFailed(errorMessage: String) {
                if (activity.isOverlayVisible()) {
                    activity.hidePopup(false)
                }
            }

            // Points are granted from this callback, not from onRewardedAdClosed, which only
            // preloads the next ad.
            override fun onUserEarnedReward() {
                activity.onRewardGranted()
            }

            override fun onRewardedAdClosed() {
                activity.adManager.loadRewardedAd(activity)
            }
        })

        if (adManager.isRewardedAdLoaded) {
            adManager.showRewardedAd(activity)
        } else if (adManager.isRewardedAdLoading) {
            showAdLoadingPanel()
        } else {
            adManager.loadRewardedAd(activity)
            showAdLoadingPanel()
        }
    }

    /**
     * Clears any open popup and preloads an ad, so one may be ready when Watch is tapped. A new
     * rewards view is inflated on each call, so the reparenting check used for the shared popup is
     * not needed.
     */
    private fun showRewardsPanel() {
        val activity = this@PuzzleGamePlayActivity
        hidePopup(false)
        adManager.loadRewardedAd(this)

        val rewardPopup = RewardsViewBinding.inflate(layoutInflater)

        // rewardType 2 shows the undo reward and any other value shows the tube reward. The texts
        // are built from the remote-config amounts; for example, 2 gives "Watch this ad to receive
        // 2 undo points " and "+ 2 Undo".
        if (rewardType == 2) {
            rewardPopup.ivRewardIcon.setImageDrawable(
                resources.getDrawable(
                    R.drawable.undo_rewards_icon
                )
            )
            rewardPopup.tvRewardDescription.text =
                "Watch this ad to receive " + RemoteConfigHelper.gamePlayVideoUndoRewardPoints + " undo points "
            rewardPopup.tvRewardAmount.text = "+ " + RemoteConfigHelper.gamePlayVideoUndoRewardPoints + " Undo"
        } else {
            rewardPopup.ivRewardIcon.setImageDrawable(
                resources.getDrawable(
                    R.drawable.hint_rewards_icon
                )
            )
            rewardPopup.tvRewardDescription.text =
                "Watch this ad to receive " + RemoteConfigHelper.gamePlayVideoHintRewardPoints + " tube "
            rewardPopup.tvRewardAmount.text = "+ " + RemoteConfigHelper.gamePlayVideoHintRewardPoints + " tube"
        }

        rewardPopup.ivRewardsClose.setOnClickListener {
            ClickDebouncer.debounce(rewardPopup.ivRewardsClose, activity, object : Callback {
                override fun call(vararg params: Any?) {
                    activity.hidePopup()
                }
            })
        }

        // Watch hides this panel and calls showRewardedAd. Its loading panel makes the container
        // visible again, which lets the load callback show the ad.
        rewardPopup.tvWatchCTA.setOnClickListener {
            ClickDebouncer.debounce(rewardPopup.tvWatchCTA, activity, object : Callback {
                override fun call(vararg params: Any?) {
                    activity.hidePopup(false)
                    AnalyticsLogger.logEvent(
                        "GamePlayRewardWatchCTAClick",
                        "GamePlayScreen",
                        "GamePlayRewardWatchCTAClick",
                        "GamePlayRewardWatchCTAClick"
                    )
                    activity.showRewardedAd()
                }
            })
        }

        activity.binding.popupContainer.addView(rewardPopup.root)
        FenveLiaManager.animatePopupIn(rewardPopup.clGamePlayRewardsRoot)
        activity.binding.popupContainer.visibility = View.VISIBLE
    }

    private fun showAdLoadingPanel() {
        // Inflated against the container so it gets the container's layout params, but attached by
        // the explicit addView below.
        val adLoadBinding = InlineRewardsBinding.inflate(
            layoutInflater, binding.popupContainer,
            false
        )
        binding.popupContainer.addView(adLoadBinding.root)
        binding.popupContainer.visibility = View.VISIBLE
    }

    /**
     * Adds the reward, then spends one point right away on what the user asked for. Example: with
     * 0 undo points and an undo reward of 3, the count goes to 3 and undoLastMove spends 1,
     * leaving 2. If undoLastMove returns early, no point is spent and all 3 remain. The tube
     * reward always spends one point through useHint.
     */
    private fun onRewardGranted() {
        if (rewardType == 2) {
            AnalyticsLogger.logEvent(
                "UndoRewardPointsAdded",
                "GamePlayScreen",
                "UndoRewardPointsAdded",
                "UndoRewardPointsAdded"
            )
            PuzzleManager.addUndoPoints(this, RemoteConfigHelper.gamePlayVideoUndoRewardPoints.toInt())
            undoLastMove()
        } else {
            AnalyticsLogger.logEvent(
                "HintRewardPointsAdded",
                "GamePlayScreen",
                "HintRewardPointsAdded",
                "HintRewardPointsAdded"
            )
            PuzzleManager.addHintPoints(this, RemoteConfigHelper.gamePlayVideoHintRewardPoints.toInt())
            useHint()
        }
        // Refreshes again because undoLastMove may return before its own refresh.
        refreshCounters()
    }


    companion object {
        private val EXTRA_PUZZLE_ID = "EXTRA_PUZZLE_ID"
        /**
         * Callers use these getters to build the intent extras that onCreate and loadGameWhenBoardReady
         * read.
         */
        val extraPuzzleIdKey: String
            get() = EXTRA_PUZZLE_ID

        /**
         * Read with a default of false, so an intent without this extra never restores a saved
         * game.
         */
        private val RESUME_GAME_EXTRA = "EXTRA_RESUME_GAME"
        val extraResumeGameKey: String
            get() = RESUME_GAME_EXTRA
    }
}
