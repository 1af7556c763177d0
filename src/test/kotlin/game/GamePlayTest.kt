/*
 * Plays the puzzle screen as a user would under Robolectric. Each test resets ads and empties the
 * puzzle tables, stores a few hand-built puzzles and opens PuzzleGamePlayActivity. It then taps
 * tubes, clicks buttons and advances main-looper time so that animations and delayed steps finish.
 * State is read back through the board controller, the activity's binding, PuzzleDao and stored
 * preferences. Order and timing matter: taps follow the 1.5 s wait after opening, and a pour's
 * second tap waits 1.6 s before the next action.
 */
package game

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import ads.AdTestSupport
import com.airbnb.lottie.LottieTask
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.GameResult
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.PuzzleStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import com.selrivio.water.sort.puzzle.view.activity.PuzzleGamePlayActivity
import game.board.BoardLayout
import game.board.PuzzleBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager
import java.time.Duration
import java.util.concurrent.Executor

/** The game screen driven as a player does: taps on gameBoard, clicks on its buttons, time on the main looper. */
@RunWith(RobolectricTestRunner::class)
class GamePlayTest {
    /**
     * The Application instance set at startup, used as the context for intents, preferences and
     * resources.
     */
    private val app get() = SelriVioApplication.instance
    private lateinit var activity: PuzzleGamePlayActivity
    /**
     * Cast on every read because open replaces the activity.
     */
    private val board get() = activity.gameController as PuzzleBoard

    @Before
    fun clean() {
        // Resets ad state so that counts such as AdStandIn.showCount, and any queued load
        // failures, start fresh for each test.
        AdTestSupport.resetAds()
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        db.delete("puzzle", null, null)
        db.delete("user_puzzle_data", null, null)
    }

    /**
     * Each tube is a list of colour codes. Both timestamps take time, which sets the order of
     * puzzles within a level.
     */
    private fun puzzle(id: String, time: Long, vararg tubes: List<Int>, level: DifficultyLevel = DifficultyLevel.EASY) =
        Puzzle().apply {
            this.id = id
            difficultyLevelId = level.id()
            statusId = PuzzleStatus.ACTIVE.id()
            creationTime = time
            lastModificationTime = time
            // Each tube is copied into its own ArrayList, so the stored puzzle shares no lists
            // with the caller.
            data = ArrayList(tubes.map { ArrayList(it) })
        }

    /** Solved by pouring tube 1 into tube 0. */
    private fun oneMove(id: String, time: Long, level: DifficultyLevel = DifficultyLevel.EASY) =
        puzzle(id, time, listOf(0, 0, 0), listOf(0), listOf(), level = level)

    private fun store(vararg puzzles: Puzzle) = PuzzleDao.insertPuzzles(puzzles.toList())

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Without an id the screen chooses its own puzzle. With an id, the first-game hint is marked
     * as already shown before the puzzle is requested.
     */
    private fun open(puzzleId: String? = null, resume: Boolean = false) {
        val intent = Intent(app, PuzzleGamePlayActivity::class.java)
        if (puzzleId != null) {
            PreferenceStore.putBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
            intent.putExtra(PuzzleGamePlayActivity.extraPuzzleIdKey, puzzleId)
        }
        if (resume) intent.putExtra(PuzzleGamePlayActivity.extraResumeGameKey, true)
        // setup takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, intent).setup().get()
        // The board is built once laid out, then fades in for 1 s
        idle(1500)
    }

    private fun tap(tube: Int, wait: Long = 800) {
        // Aims at the middle of the tube's resting box: startFPoint plus half the shared tube
        // size.
        val p = board.getTube(tube).startFPoint!!
        val x = p.x + BoardLayout.tubeWidth.toFloat() / 2
        val y = p.y + BoardLayout.tubeHeight.toFloat() / 2
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and time make a tap; each event is recycled once
            // it has been dispatched.
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            activity.binding.gameBoard.dispatchTouchEvent(event)
            event.recycle()
        }
        // The default 800 ms lets a lift or drop animation finish before the next tap.
        idle(wait)
    }

    /** One pour, through its whole animation (lift, tilt, swing back). */
    private fun pour(from: Int, to: Int) {
        tap(from)
        // The second tap starts the pour, so it waits 1600 ms for the whole move to play out.
        tap(to, 1600)
    }

    private fun click(view: View) {
        view.performClick()
        // 600 ms lets posted work and short animations triggered by the click finish.
        idle(600)
    }

    /**
     * Index 0 is the bottom of the tube and the last entry is the top.
     */
    private fun codes(tube: Int) = board.getTube(tube).colors.map { it.code }

    @Test
    fun tapsRaiseDropAndPourTheTopRunAndAFullTubeCelebrates() {
        // Tube 0 holds a 1 under two 0s. Pouring its top run of two 0s onto tube 1's two 0s fills
        // tube 1 to four and leaves tube 0 with [1].
        store(puzzle("e1", 1, listOf(1, 0, 0), listOf(0, 0), listOf(1, 1, 1)))
        open() // the first game opens the first easy puzzle
        assertEquals("e1", board.puzzle.id)

        tap(0)
        assertEquals(0, board.getSelectedTube())
        // A selected tube is raised, so its view sits above its resting y.
        assertTrue(board.getTube(0).tubeContainerView!!.y < board.getTube(0).startFPoint!!.y)
        tap(0) // the same tube again drops it
        assertEquals(-1, board.getSelectedTube())
        assertEquals(board.getTube(0).startFPoint!!.y, board.getTube(0).tubeContainerView!!.y, 0.5f)

        pour(0, 1)
        assertEquals(listOf(1), codes(0))
        assertEquals(listOf(0, 0, 0, 0), codes(1))
        assertEquals(1, board.getMoveCount())
        assertEquals(-1, board.getSelectedTube())
        // The tube filled with one colour adds one view on top of the board. The game is still in
        // progress because tubes 0 and 2 are not yet sorted.
        assertEquals(1, activity.binding.boardForgroundView.childCount)
        assertEquals(GameResult.IN_PROCESS, board.result)
    }

    @Test
    fun tubesOfTheLargestBoardFitApartAndAnswerTaps() {
        // Seventeen single-colour tubes make the largest board here. Every tube box must fit
        // inside gameBoard, and no two boxes may overlap.
        store(puzzle("e1", 1, *Array(17) { listOf(it) }))
        open("e1")
        val area = activity.binding.gameBoard
        val boxes = (0 until 17).map {
            val p = board.getTube(it).startFPoint!!
            android.graphics.RectF(p.x, p.y, p.x + BoardLayout.tubeWidth.toFloat(), p.y + BoardLayout.tubeHeight.toFloat())
        }
        boxes.forEach { assertTrue("$it", it.left >= 0 && it.top >= 0 && it.right <= area.width && it.bottom <= area.height) }
        for (i in boxes.indices) for (j in i + 1 until boxes.size) assertFalse("$i/$j", android.graphics.RectF.intersects(boxes[i], boxes[j]))
        tap(16)
        assertEquals(16, board.getSelectedTube())
    }

    @Test
    fun pourIsCappedByTheTargetsFreeSpace() {
        // Tube 1 holds three and has room for one more, so only one of tube 0's three top 0s
        // moves, and the move records colorCount 1.
        store(puzzle("e1", 1, listOf(1, 0, 0, 0), listOf(2, 2, 0), listOf()))
        open("e1")
        pour(0, 1)
        assertEquals(listOf(1, 0, 0), codes(0))
        assertEquals(listOf(2, 2, 0, 0), codes(1))
        assertEquals(1, board.getLastMove()!!.colorCount)
    }

    @Test
    fun refusedPoursSelectTheTappedTubeInstead() {
        // Tube 1 is full and tube 2 has colour 2 on top, so neither takes tube 0's 0. Each refused
        // target becomes the selection instead, and nothing moves.
        store(puzzle("e1", 1, listOf(0), listOf(1, 1, 1, 1), listOf(2)))
        open("e1")
        tap(0)
        tap(1) // full target
        assertEquals(1, board.getSelectedTube())
        tap(2) // another colour on top
        assertEquals(2, board.getSelectedTube())
        assertEquals(listOf(listOf(0), listOf(1, 1, 1, 1), listOf(2)), (0..2).map { codes(it) })
        assertEquals(0, board.getMoveCount())
    }

    @Test
    fun firstWinIsSavedPaysTheUndoBonusAndLoadsTheNextPuzzleInPlace() {
        store(oneMove("e1", 1), puzzle("e2", 2, listOf(1, 1), listOf(1, 1), listOf()))
        // Running Lottie's parsing on the calling thread lets the composition be checked as soon
        // as the looper idles.
        LottieTask.EXECUTOR = Executor { it.run() } // the win animation is parsed at once
        open("e1")
        // Kept to show that the next puzzle loads into the same controller rather than a new
        // screen.
        val controller = activity.gameController
        pour(1, 0)
        assertEquals(GameResult.WON, board.result)
        // One win in one move gives a winCount of 1 and a bestMoveRecord of 1, and the win unlocks
        // e2.
        PuzzleDao.getUserPuzzleData("e1").run {
            assertEquals(1, winCount)
            assertEquals(1, bestMoveRecord)
        }
        assertTrue(PuzzleDao.getPuzzle("e2").isPuzzleUnlocked)

        idle(600)
        assertEquals(View.VISIBLE, activity.binding.winAnimation.visibility)
        assertNotNull(activity.binding.winAnimation.composition)
        // The easy win bonus lands on a zero balance, so the undo count equals the bonus, and the
        // toast reads "+", the bonus and the undo label.
        val bonus = RemoteConfigHelper.easyWinUndoRewardPoints.toInt()
        assertEquals(bonus, PuzzleManager.getUndoPointCount(app))
        assertEquals("+" + bonus + " " + app.getString(R.string.ll_undo), ShadowToast.getTextOfLatestToast())

        // A further 3500 ms carries the win sequence through to loading e2.
        idle(3500)
        assertSame(controller, activity.gameController)
        assertEquals("e2", board.puzzle.id)
        assertEquals(listOf(1, 1), codes(0))
        assertEquals(0, board.getMoveCount())
        assertEquals(GameResult.IN_PROCESS, board.result)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun everySecondEasyWinGoesThroughTheFinishAd() {
        // Easy's ad count is 1: one win goes on at once, the next shows the finish ad first. Without
        // an interstitial or a network the finish ad is the no-network popup.
        store(oneMove("e1", 1), oneMove("e2", 2), oneMove("e3", 3))
        // Loads fail with no fill for the next 50 requests and there is no active network, so no
        // interstitial is available.
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NO_FILL, 50)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open("e1")

        // Win 1 goes straight on to e2 with no popup.
        pour(1, 0)
        idle(4000)
        assertEquals("e2", board.puzzle.id)
        assertEquals(View.GONE, activity.binding.noNetworkAdView.visibility)

        // Win 2 stops on e2 behind the no-network popup; closing the popup loads e3.
        pour(1, 0)
        idle(4000)
        assertEquals(View.VISIBLE, activity.binding.noNetworkAdView.visibility)
        assertEquals("e2", board.puzzle.id)
        click(activity.binding.noNetworkAdView.findViewById<View>(R.id.tvNoNetworkClose)!!)
        assertEquals("e3", board.puzzle.id)
    }

    @Test
    fun everyWinAfterTheFirstAdStillFindsAnInterstitial() {
        // Wins 1 and 3 show the interstitial on the way to the next puzzle, 2 and 4 as the finish ad.
        store(oneMove("e1", 1), oneMove("e2", 2), oneMove("e3", 3), oneMove("e4", 4), oneMove("e5", 5))
        open("e1")
        // AdStandIn.showCount rises by one after each win, so every win shows exactly one
        // interstitial.
        val shown = (1..4).map { pour(1, 0); idle(4000); AdStandIn.showCount }
        assertEquals(listOf(1, 2, 3, 4), shown)
        assertEquals("e5", board.puzzle.id)
    }

    @Test
    fun winningTheLastExpertPuzzleClosesTheScreen() {
        // The only puzzle is an expert one, so after the win there is none left to load and the
        // screen finishes.
        store(oneMove("x1", 1, DifficultyLevel.EXPERT))
        open("x1")
        pour(1, 0)
        idle(4000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun undoReversesAPourOfSeveralCellsAndSpendsOnePoint() {
        // Tube 0 has two 0s over a 1 over a 2. Pouring into the empty tube 1 moves both 0s, and a
        // single undo must bring both back.
        store(puzzle("e1", 1, listOf(2, 1, 0, 0), listOf(), listOf(1)))
        // Two points, so one remains after the undo.
        PuzzleManager.addUndoPoints(app, 2)
        open("e1")
        pour(0, 1)
        assertEquals(listOf(0, 0), codes(1))

        click(activity.binding.ivUndoMove)
        assertEquals(listOf(2, 1, 0, 0), codes(0))
        assertEquals(emptyList<Int>(), codes(1))
        assertEquals(1, PuzzleManager.getUndoPointCount(app))
        assertEquals(0, board.getMoveCount())
        assertNull(board.getLastMove())
    }

    @Test
    fun extraTubeAddsOneEmptyTubeSpendsAPointAndHidesTheButton() {
        // Two mixed tubes and no spare. One hint point buys a third, empty tube, and the button
        // hides once it has been used.
        store(puzzle("e1", 1, listOf(0, 1), listOf(1, 0)))
        PuzzleManager.addHintPoints(app, 1)
        open("e1")
        click(activity.binding.ivTubeAdd)
        idle(700)
        assertEquals(3, board.tubes.size)
        assertTrue(board.getTube(2).isEmpty())
        assertEquals(0, PuzzleManager.getHintPoints(app))
        assertEquals(View.GONE, activity.binding.ivTubeAdd.visibility)
    }

    @Test
    fun withoutPointsUndoOpensTheRewardsPanelAndTheWatchedAdPaysForTheUndo() {
        // With no undo points, the undo click opens the rewards panel and leaves the pour in
        // place.
        store(puzzle("e1", 1, listOf(1, 0), listOf(), listOf(1)))
        open("e1")
        pour(0, 1)
        val popups = activity.binding.popupContainer
        click(activity.binding.ivUndoMove)
        assertEquals(View.VISIBLE, popups.visibility)
        assertEquals(listOf(0), codes(1))

        // The watched ad pays gamePlayVideoUndoRewardPoints, the pending undo spends one of them,
        // and the panel closes with its views removed.
        click(popups.findViewById<View>(R.id.tvWatchCTA)!!)
        idle(1000)
        assertEquals(listOf(1, 0), codes(0))
        assertEquals(RemoteConfigHelper.gamePlayVideoUndoRewardPoints.toInt() - 1, PuzzleManager.getUndoPointCount(app))
        assertEquals(View.GONE, popups.visibility)
        assertEquals(0, popups.childCount)
    }

    @Test
    fun restartThroughThePopupReloadsTheFirstLayout() {
        store(puzzle("e1", 1, listOf(1, 0), listOf(), listOf(1)))
        open("e1")
        pour(0, 1)
        click(activity.binding.ivRestart)
        // popupBinding is set once the popup shows; its title tells the restart popup apart from
        // the quit popup.
        val popup = activity.popupBinding!!
        assertEquals(app.getString(R.string.restart_popup_title), popup.tvTitle.text.toString())

        // The confirm button restarts the puzzle; 2000 ms lets the board reload the stored layout
        // with no moves.
        click(popup.tvQuitCTA)
        idle(2000)
        assertEquals(listOf(1, 0), codes(0))
        assertEquals(emptyList<Int>(), codes(1))
        assertEquals(0, board.getMoveCount())
        assertNull(board.getLastMove())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun quitSavesTheBoardWithMaskedCodesAndResumeRestoresIt() {
        // 53 is colour 3, masked
        store(puzzle("e1", 1, listOf(53, 1, 0), listOf(0), listOf(1, 1)))
        open("e1")
        // The top run is a single 0, so tube 0 keeps [53, 1] and tube 1 becomes [0, 0].
        pour(0, 1)
        // Back brings up the popup with the quit title, and its confirm button closes the screen.
        activity.onBackPressed()
        idle(600)
        val popup = activity.popupBinding!!
        assertEquals(app.getString(R.string.live_quit_title), popup.tvTitle.text.toString())
        click(popup.tvQuitCTA)
        idle(1000)
        assertTrue(activity.isFinishing)
        // The paused game keeps the raw stored codes, 53 included, along with the one-move
        // history.
        val saved = PreferenceStore.getPausedGame(app)!!
        assertEquals("e1", saved.puzzleId)
        assertEquals(listOf(listOf(53, 1), listOf(0, 0), listOf(1, 1)), saved.data)
        assertEquals(1, saved.moveHistory.size)

        // Resuming needs no puzzle id because the screen reads the paused game. It shows code 3
        // with its mask flag, and the move from tube 0 is ready to undo.
        open(resume = true)
        assertEquals(listOf(3, 1), codes(0))
        assertTrue(board.getTube(0).color(0).isMasked())
        assertEquals(listOf(0, 0), codes(1))
        assertEquals(1, board.getMoveCount())
        assertEquals(0, board.getLastMove()!!.fromTube)
    }

    @Test
    fun soundButtonSavesTheSettingAndTheIconFollows() {
        store(oneMove("e1", 1))
        open("e1")
        val icon = activity.binding.ivSound
        // Compares drawables by constantState, which drawables loaded from the same resource
        // share.
        fun shows(res: Int) = icon.drawable.constantState == app.resources.getDrawable(res, null).constantState

        // Each click flips SOUND and stores the new value, and the icon follows the stored value.
        click(icon)
        assertEquals(SettingStatus.OFF, PuzzleManager.loadSetting(app, SettingType.SOUND))
        assertTrue(shows(R.drawable.sound_off))
        click(icon)
        assertEquals(SettingStatus.ON, PuzzleManager.loadSetting(app, SettingType.SOUND))
        assertTrue(shows(R.drawable.sound_on))
    }
}
