/*
 * Runs one water-sort puzzle board. It decodes a puzzle's color grid, or a paused game's saved
 * grid and move history, into Tube objects and places each tube's inflated view according to the
 * tube count. It then animates raising, pouring and lowering. Callers hit-test with findTubeAt;
 * lockedTubes, animating and gameResult decide which tubes it will return while animations run. A
 * pour copies colors into the target at once, and dispatchPourFrame, which reads an animator's
 * fraction, tilts the source, pops the colors, records the Move and swings the tube back before
 * running the caller's callback. State goes out through savePausedGame and saveResult, and
 * loadPuzzle and addTube rebuild the views through resetBoard.
 */
package game.board

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import app.storage.SoundPlayer
import util.ListUtils
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.Color
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.FPoint
import com.selrivio.water.sort.puzzle.model.GameResult
import com.selrivio.water.sort.puzzle.model.Move
import com.selrivio.water.sort.puzzle.model.PausedGame
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.SoundType
import com.selrivio.water.sort.puzzle.model.Tube
import databinding.ActivityPuzzleBinding
import prefs.PreferenceStore
import kotlin.jvm.internal.Ref

/**
 * A non-null game whose data is non-empty resumes that saved grid and move history. Otherwise,
 * including when game is null, the board starts from puzzle.data with an empty history.
 */
class PuzzleBoard(
    val activity: Activity,
    binding: ActivityPuzzleBinding,
    var puzzle: Puzzle,
    game: PausedGame?
) : GameController {

    private val boardView = binding.boardView
    private val boardForegroundView = binding.boardForgroundView
    /**
     * Replaced by a new PourPathView each time resetBoard runs, so it holds the stream drawn
     * during the current pour only.
     */
    private var liquidView: PourPathView? = null
    /**
     * The last overlay inflateOverlay made; it is kept so the next celebration can remove it from
     * boardForegroundView first.
     */
    private var overlayView: View? = null
    /**
     * Makes saveResult write statistics at most once per loaded puzzle; loadPuzzle sets it back to
     * false.
     */
    private var scoreSaved = false

    /**
     * -1 means no tube is selected; animateMove and loadPuzzle set it back to -1.
     */
    private var selectedTube = -1
    var tubes = ArrayList<Tube>()
        private set
    private var moveCount = 0
    var puzzleNum = 0
    var totalPuzzles = 0
    private var moveHistory = ArrayList<Move>()
    /**
     * Indexes that findTubeAt refuses while a slide or pour involving them runs; the animation end
     * handlers remove them.
     */
    override var lockedTubes = HashSet<Int>()
    /**
     * Increased by loadPuzzle so that fade callbacks started for an earlier board can tell they
     * are stale and leave animating alone.
     */
    private var generation = 1
    override val isAnimating get() = animating
    /**
     * Set by raiseTube and fadeInBoard and read by findTubeAt; while true, no tube can be picked.
     */
    var animating = false


    /**
     * Filled by loadTubes from PuzzleDao display data; savePausedGame and saveResult use it once a
     * game is finished.
     */
    override var nextPuzzleId: String? = null
    var previousPuzzleId: String? = null

    /**
     * Starts as IN_PROCESS; in this class only the pour end handler moves it to WON, and
     * loadPuzzle resets it.
     */
    var gameResult = GameResult.IN_PROCESS
    override val result get() = gameResult

    init {
        // Both a null game and a game with empty data fall to the else branch. That is the state a
        // restart save leaves behind.
        val puzzleData = if ((game?.data ?: emptyList()).isNotEmpty()) {
            moveHistory = game!!.moveHistory
            // Each saved move is one pour, so the move count resumes from the history.
            moveCount = moveHistory.size
            game.data
        } else {
            moveHistory = ArrayList()
            puzzle.data
        }
        // The tubes are built before the fade starts, so fadeInBoard reveals a complete board.
        loadTubes(puzzleData)
        fadeInBoard(generation)
    }

    /**
     * Rebuilds every tube view from a grid where each inner list is one tube's color codes. A -1
     * code leaves no cell. colorId runs across the whole board, so every cell gets a distinct id.
     * For example, [[1,2],[-1,52]] yields ids 0 and 1 in tube 0 and a single hidden cell with code
     * 2 and id 2 in tube 1.
     */
    private fun loadTubes(data: ArrayList<ArrayList<Int>>) {
        resetBoard()
        // Must run before computeTubePosition, which reads the sizes and spacing that BoardLayout
        // holds for this tube count and view size.
        BoardLayout.computeLayout(activity, data.size, boardView.width, boardView.height)

        tubes = ArrayList()
        var colorId = 0
        var tubeId = 0
        for (colors in data) {
            // tubeId is increased first, so it is 1-based for computeTubePosition, while the Tube
            // gets tubeId - 1. That matches its index in tubes, which getTube relies on.
            tubeId++
            val tubeColors = ArrayList<Color>()
            for (code in colors) {
                if (code == -1) {
                    continue
                }
                // Codes of 50 and above mark hidden colors
                val color = if (code >= 50) Color(colorId, code - 50, true)
                else Color(colorId, code, false)
                colorId++

                tubeColors.add(color)
            }
            val tube = Tube(tubeId - 1, tubeColors)
            tube.startFPoint = computeTubePosition(tubeId, data.size)
            // Each tube gets a freshly inflated container, because resetBoard has already removed
            // the previous views from boardView.
            tube.addTubeWithView(inflateTubeContainer(), boardView)
            tubes.add(tube)
        }

        // Puzzle number, total and neighbour ids come from the current puzzle, not from the grid,
        // so a resumed game shows the same values as a fresh one.
        val puzzleDisplayData = PuzzleDao.getPuzzleDisplayData(puzzle)
        puzzleNum = puzzleDisplayData.puzzleNum
        totalPuzzles = puzzleDisplayData.totalPuzzles
        nextPuzzleId = puzzleDisplayData.nextPuzzleId
        previousPuzzleId = puzzleDisplayData.previousPuzzleId
    }

    /**
     * tubeId is 1-based. Up to five tubes share one row. Six or more use two rows: the top one at
     * rowHeight and the lower one tubeHeight + topMargin below it. With an odd count the extra tube
     * goes to the top row. Counts outside 2..17 all take the last branch, with nine per row.
     */
    private fun computeTubePosition(tubeId: Int, totalTube: Int): FPoint {
        // For 2 to 4 tubes, the remaining width is split into totalTube + 1 equal gaps, with one
        // gap on each edge. For example, width 1000, tubeWidth 100 and 3 tubes give gaps of 175,
        // so x is 175, 450 and 725, leaving 175 at the right edge.
        return if(totalTube in 2..4) {
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * totalTube))/ (totalTube + 1)

            val x = BoardLayout.tubeWidth * (tubeId-1) + horSpacing * tubeId
            val y = (BoardLayout.height - BoardLayout.tubeHeight)/2
            FPoint(x.toFloat() , y.toFloat() )
        } else if(totalTube == 5) {
            // Five tubes sit between the two paddings with four gaps between them, so the first
            // tube starts exactly at padding and the last ends at width - padding.
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * totalTube) - BoardLayout.padding*2)/4
            val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
            val y = (BoardLayout.height - BoardLayout.tubeHeight)/2
            FPoint(x.toFloat() , y.toFloat())
        } else if(totalTube == 6) {
            // Both rows of three share one spacing. The lower row restarts its column count at
            // tubeId - 4, so tube 4 lines up under tube 1.
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 3))/ (3 + 1)
            if(tubeId <= 3) {
                val x = BoardLayout.tubeWidth * (tubeId-1) + horSpacing * tubeId
                FPoint(x.toFloat() , BoardLayout.rowHeight.toFloat())
            } else {
                val x = BoardLayout.tubeWidth * (tubeId-4) + horSpacing * (tubeId-3)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 7) {
            // The rows hold different counts, so each row computes its own edge-inclusive spacing:
            // five gaps for four tubes, four gaps for three.
            if(tubeId <= 4) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 4))/ (4 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-1) + horSpacing * tubeId
                FPoint(x.toFloat() , BoardLayout.rowHeight.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 3))/ (3 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-5) + horSpacing * (tubeId-4)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 8) {
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 4))/ (4 + 1)
            if(tubeId <= 4) {
                val x = BoardLayout.tubeWidth * (tubeId-1) + horSpacing * tubeId
                FPoint(x.toFloat() , BoardLayout.rowHeight.toFloat())
            } else {
                val x = BoardLayout.tubeWidth * (tubeId-5) + horSpacing * (tubeId-4)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 9) {
            // The top row of five uses the padded layout and the lower row of four uses
            // edge-inclusive gaps, so the two rows do not share column positions.
            if(tubeId <= 5) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 5) - BoardLayout.padding*2)/(4)
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 4))/ (4 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-6) + horSpacing * (tubeId-5)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 10) {
            // With ten tubes, both rows use the padded five-tube spacing, so tube 6 sits directly
            // below tube 1.
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 5) - BoardLayout.padding*2)/4
            if(tubeId <= 5) {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-6))
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 11) {
            // From eleven tubes on, odd counts follow the nine-tube pattern: the top row is padded
            // and the lower row, one tube shorter, uses edge-inclusive gaps.
            if(tubeId <= 6) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 6) - BoardLayout.padding*2)/(5)
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 5))/ (5 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-7) + horSpacing * (tubeId-6)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 12) {
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 6) - BoardLayout.padding*2)/5
            if(tubeId <= 6) {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-7))
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 13) {
            if(tubeId <= 7) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 7) - BoardLayout.padding*2)/(6)
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 6))/ (6 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-8) + horSpacing * (tubeId-7)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 14) {
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 7) - BoardLayout.padding*2)/6
            if(tubeId <= 7) {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-8))
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 15) {
            if(tubeId <= 8) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 8) - BoardLayout.padding*2)/(7)
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 7))/ (7 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-9) + horSpacing * (tubeId-8)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 16) {
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 8) - BoardLayout.padding*2)/7
            if(tubeId <= 8) {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-9))
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else if(totalTube == 17) {
            if(tubeId <= 9) {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 9) - BoardLayout.padding*2)/(8)
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 8))/ (8 + 1)
                val x = BoardLayout.tubeWidth * (tubeId-10) + horSpacing * (tubeId-9)
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        } else {
            // Any count above 17, or below 2, lands here. Tubes 10 and up keep going into the
            // second row with the same spacing, so they are never wrapped to a third row.
            val horSpacing = (BoardLayout.width - (BoardLayout.tubeWidth * 9) - BoardLayout.padding*2)/8
            if(tubeId <= 9) {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-1))
                val y = BoardLayout.rowHeight
                FPoint(x.toFloat() , y.toFloat())
            } else {
                val x = BoardLayout.padding + ((BoardLayout.tubeWidth + horSpacing) * (tubeId-10))
                val y = BoardLayout.rowHeight + BoardLayout.tubeHeight + BoardLayout.topMargin
                FPoint(x.toFloat() , y.toFloat())
            }
        }
    }

    // Returns the index of the tube under the given point, or -1
    private fun tubeIndexAt(x: Float, y: Float): Int {
        // The hit box extends tubeInset/2 beyond each side and spans tubeHeight down from the tube's
        // top. The first matching tube in list order wins.
        for ((index, tube) in tubes.withIndex()) {
            // The test uses startFPoint, the resting layout position, not the view's current x and
            // y. A raised or tilted tube is still hit where it normally stands.
            if (x >= tube.startFPoint!!.x - BoardLayout.tubeInset/2 && x <= tube.startFPoint!!.x +
                BoardLayout.tubeWidth + BoardLayout.tubeInset/2 && y >= tube.startFPoint!!.y &&
                y <= tube.startFPoint!!.y + BoardLayout.tubeHeight
            ) {
                return index
            }
        }
        return -1
    }

    /**
     * id is the list index; an index outside tubes throws IndexOutOfBoundsException.
     */
    override fun getTube(id: Int): Tube {
        return tubes[id]
    }

    /**
     * Empty tubes never block a win; every other tube must be full and hold one color. A board of
     * only empty tubes counts as solved.
     */
    private fun isSolved(): Boolean {
        for (tube in tubes) {
            if (tube.isNotEmpty() && (tube.isNotFull() || !tube.isHomogenous())) {
                return false
            }
        }
        return true
    }

    /**
     * Returns -1 while an animation flag is set, once the game has a result, or when the hit tube
     * is locked. A miss from tubeIndexAt passes through as -1.
     */
    override fun findTubeAt(x: Float, y: Float): Int {
        return if (animating || gameResult != GameResult.IN_PROCESS)
            -1
        else {
            val tubeId = tubeIndexAt(x, y)
            if (lockedTubes.contains(tubeId)) {
                -1
            } else {
                tubeId
            }
        }
    }

    /**
     * Slides the tube view down to its resting startFPoint.y, locking it against selection until
     * the slide ends.
     */
    override fun lowerTube(id: Int, callback: GameController.ActionCallback) {
        // The tube stays locked until the slide ends; only the end callback unlocks it and runs
        // callback.
        lockedTubes.add(id)
        val tube = tubes[id]
        // startY is only used to size the duration, so the time is always based on gapSize and not
        // on where the view currently is.
        val startY = (tube.startFPoint!!.y + BoardLayout.gapSize).toFloat()
        val endY = tube.startFPoint!!.y
        // Duration is 300 ms per tubeHeight of the gapSize drop, as the rise takes. For example, a
        // drop of 2 * tubeHeight gives 600 ms.
        tube.tubeContainerView!!.animate().y(endY).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                lockedTubes.remove(id)
                callback.run()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).setInterpolator(LinearInterpolator()).setDuration(((Math.abs(startY - endY)/ BoardLayout.tubeHeight) * 300).toLong()).start()
    }

    /**
     * Starts a pour of the source's top run into the target. Both tubes are locked and the
     * selection is cleared, and the outcome is checked when the animator ends.
     */
    override fun animateMove(fromTubeId: Int, toTubeId: Int, callback: GameController.ActionCallback) {
        // Both tubes stay locked until dispatchPourFrame releases them: the target as soon as the
        // colors land, the source after it swings back.
        lockedTubes.add(fromTubeId)
        lockedTubes.add(toTubeId)
        selectTube(-1)
        val fromTube = getTube(fromTubeId)
        val toTube = getTube(toTubeId)

        // Each bringToFront call puts its view on top, so the order leaves the source above the
        // target and the target above the pour stream.
        liquidView?.bringToFront()
        toTube.tubeContainerView!!.bringToFront()
        fromTube.tubeContainerView!!.bringToFront()

        // Pour phase shared with dispatchPourFrame: -1 while lifting and tilting, 1 once the
        // animator reaches fraction 1, 2 during the swing back, 3 when finished.
        val downTurnState = Ref.IntRef()
        downTurnState.element = -1
        val isColorDropStarted = Ref.BooleanRef()
        // The amount poured is the smaller of the source's top run and the target's free spots.
        // For example, a run of 3 into a tube with 2 free spots moves 2.
        var pourColorCount = if(fromTube.topHomogenousColorCount() >= toTube.emptyColorSpots())
            toTube.emptyColorSpots() else fromTube.topHomogenousColorCount()
        // The colors are copied into the target now so it can fill in during the tilt. They stay
        // on the source until dispatchPourFrame pops them when the pour finishes.
        for(i in 0 until pourColorCount) {
            // Copies from the top of the source downward, so the target receives cells that keep
            // their original ids. The onAnimationEnd handler uses those ids to match source and
            // target tops.
            toTube.pushColor(fromTube.color(fromTube.colors.size-i-1))
        }

        // The tilt is negative when the target's center x is below tubeHeight and positive
        // otherwise. Its size comes from how many colors the source keeps.
        var pourEndAngle = if(toTube.tubeCenterX() < BoardLayout.tubeHeight) - BoardLayout.getTiltForCount(fromTube.colors.size - pourColorCount) else  BoardLayout.getTiltForCount(fromTube.colors.size - pourColorCount)
        // pourStartAngle depends on the index of the source's top cell, while pourEndAngle depends
        // on how many cells remain once the pour is done.
        var pourStartAngle = if(toTube.tubeCenterX() < BoardLayout.tubeHeight) - BoardLayout.getTiltForIndex(fromTube.colors.size-1) else BoardLayout.getTiltForIndex(fromTube.colors.size-1)

        val raisedX = fromTube.startFPoint!!.x
        val raisedY = fromTube.startFPoint!!.y - BoardLayout.gapSize
        // The source ends three quarters of a tube width beside the target: to its right when the
        // tilt is negative, to its left otherwise.
        val targetSideX = if(pourEndAngle < 0) toTube.startFPoint!!.x + BoardLayout.tubeWidth*3/4
        else toTube.startFPoint!!.x - BoardLayout.tubeWidth*3/4
        // Hovers the source a quarter of gapSize above the target's top edge.
        val targetSideY = toTube.startFPoint!!.y - (BoardLayout.gapSize/4)

        // The first 500 ms are the lift and each poured color adds 400 ms of tilt. For example, 2
        // colors give 1300 ms, so the lift ends at fraction about 0.385 and the tilt spans about
        // 0.615.
        val rotationStartFrac = 500.0 / (pourColorCount * 400 + 500)
        val rotationSpan = 1 - rotationStartFrac
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = (pourColorCount * 400 + 500).toLong()
        // pourStartAngle is the tilt at the end of the lift and pourEndAngle the final tilt.
        anim.addUpdateListener(
            PourAnimationListener(
                downTurnState, rotationStartFrac, fromTube,
                targetSideX, raisedX,
                targetSideY, raisedY,
                pourStartAngle, rotationSpan, pourEndAngle,
                toTube, pourColorCount, isColorDropStarted, this,
                fromTubeId, toTubeId, anim, callback
            )
        )
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // dispatchPourFrame cancels this animator when the pour finishes, and
                // ValueAnimator.cancel also calls onAnimationEnd. Since ids are unique per cell, a
                // source top that shares the target top's id is the same cell still left on the
                // source, so it is removed.
                while (fromTube.isNotEmpty() && toTube.isNotEmpty()) {
                    if (fromTube.topColor()!!.id == toTube.topColor()!!.id) {
                        fromTube.popColor()
                    } else {
                        break
                    }
                }

                // A celebration overlay and sound are only added when this pour completed the
                // target with a single color.
                if (toTube.isHomogenous() && toTube.isFull()) {
                    toTube.addCelebration(inflateOverlay(), boardForegroundView, BoardLayout.tubeWidth, BoardLayout.tubeHeight)
                    SoundPlayer.playSoundIfEnabled(activity, SoundType.TUBE_FILL)
                }
                // The solved check runs after dispatchPourFrame has popped the source, because
                // that happens before it cancels this animator.
                if(isSolved()) {
                    gameResult = GameResult.WON
                    saveResult()
                }
            }

            // Runs before onAnimationEnd on cancel, so the same id match runs twice; the second
            // pass finds nothing more to remove.
            override fun onAnimationCancel(animation: Animator) {
                while (fromTube.isNotEmpty() && toTube.isNotEmpty()) {
                    if (fromTube.topColor()!!.id == toTube.topColor()!!.id) {
                        fromTube.popColor()
                    } else {
                        break
                    }
                }
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        anim.start()
    }

    /**
     * Lifts the tube view gapSize above its resting position and holds animating true until the
     * lift ends, which blocks findTubeAt meanwhile.
     */
    override fun raiseTube(tubeId: Int) {
        animating = true
        val tube = tubes[tubeId]
        val y = tube.startFPoint!!.y - BoardLayout.gapSize
        // Duration is 300 ms per tubeHeight of remaining travel, so half a tubeHeight takes 150 ms.
        tube.tubeContainerView!!.animate().y(y.toFloat()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                animating = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).setInterpolator(LinearInterpolator()).setDuration(((Math.abs(y-tube.tubeContainerView!!.y)/ BoardLayout.tubeHeight) * 300).toLong()).start()
    }

    /**
     * Returns a new celebration overlay, inflated against boardForegroundView without attaching
     * it, after removing the previous one if any.
     */
    private fun inflateOverlay(): View {
        overlayView?.let {
            boardForegroundView.removeView(it)
        }
        overlayView = activity.layoutInflater.inflate(R.layout.layout_overlay, boardForegroundView, false)
        return overlayView!!
    }

    /**
     * Pops move.colorCount cells from the target back onto the source, then takes one off the move
     * count and removes the last history entry. It expects move to be that last entry.
     */
    override fun undoMove(move: Move) {
        val fromTube = getTube(move.fromTube)
        val toTube = getTube(move.toTube)
        for (i in 0 until move.colorCount) {
            val c = toTube.popColor()!!
            fromTube.pushColorOnUndo(c)
        }
        fromTube.renderColors()
        toTube.renderColors()
        setMoveCount(getMoveCount() - 1)
        ListUtils.removeLast(moveHistory)
    }

    /**
     * Null when nothing has been poured since the board was loaded, or after every move has been
     * undone.
     */
    override fun getLastMove(): Move? {
        return if (moveHistory.size > 0) ListUtils.last(moveHistory) else null
    }

    override val puzzleNumber get() = puzzleNum

    override val difficulty: DifficultyLevel
        get() = DifficultyLevel.valueOf(puzzle.difficultyLevelId)

    /**
     * Increases generation first, so any fade still running for the previous board no longer
     * changes animating. Then it clears history, selection, locks, result and the saved flag
     * before rebuilding.
     */
    override fun loadPuzzle(puzzle: Puzzle) {
        generation++
        moveHistory = ArrayList()
        moveCount = 0
        this.puzzle = puzzle
        animating = false
        selectTube(-1)
        lockedTubes = HashSet()
        gameResult = GameResult.IN_PROCESS
        scoreSaved = false
        loadTubes(puzzle.data)
        fadeInBoard(generation)
    }

    /**
     * Fades boardView in over 1000 ms. g is the generation at call time; the callbacks change
     * animating only if no later loadPuzzle has run, so an old fade cannot release a new board's
     * lock.
     */
    private fun fadeInBoard(g: Int) {
        boardView.alpha = 0f
        boardView.animate().alpha(1f).setDuration(1000).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (g == generation) {
                    animating = false
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                if (g == generation) {
                    animating = true
                }
            }

        }).start()
    }

    /**
     * Fades the board out over 300 ms, appends one empty tube, recomputes the layout and every
     * position for the new count, re-adds all views and fades back in. Existing tubes keep their
     * colors because the same Tube objects get new containers.
     */
    override fun addTube() {
        boardView.animate().alpha(0f).setDuration(300).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    boardView.visibility = View.INVISIBLE
                    resetBoard()
                    // tubes.size is the next 0-based id, keeping id equal to the list index.
                    tubes.add(Tube(tubes.size, ArrayList()))
                    BoardLayout.computeLayout(activity, tubes.size,boardView.width, boardView.height)
                    for(tube in tubes) {
                        // tube.id + 1 converts back to the 1-based index that computeTubePosition
                        // expects.
                        tube.startFPoint = computeTubePosition(tube.id+1, tubes.size)
                        tube.addTubeWithView(inflateTubeContainer(), boardView)
                    }
                    // Alpha is set to 0 before the view is made visible, so the rebuilt board does
                    // not flash before its fade-in starts.
                    boardView.alpha = 0f
                    boardView.visibility = View.VISIBLE
                    boardView.animate().alpha(1f).setDuration(300).setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }

                        }).start()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            }).start()
    }

    /**
     * Clears the stream, drops every tube view and overlay, and adds a new PourPathView first, so
     * tube views added after it are drawn above the stream.
     */
    private fun resetBoard() {
        liquidView?.clear()
        boardView.removeAllViews()
        liquidView = PourPathView(activity)
        boardView.addView(liquidView)
        boardForegroundView.removeAllViews()
    }

    /**
     * Compares the live tube count with the puzzle's own grid.
     */
    override fun canAddTube(): Boolean {
        // Turns false once addTube has appended a tube beyond the puzzle's own count.
        return puzzle.data.size == tubes.size
    }

    /**
     * Writes one of three states: on restart the same puzzle with no data; once finished the next
     * puzzle with no data, or null when there is no next id; otherwise the live grid with its
     * history.
     */
    override fun savePausedGame(context: Context, restart: Boolean) {
        // A restart stores only the puzzle id with empty data, so the next init starts that
        // puzzle from its original layout.
        if(restart) {
            PreferenceStore.savePausedGame(
                context,
                PausedGame(puzzle.id!!, ArrayList(), ArrayList<ArrayList<Int>>())
            )
        } else {

            if(gameResult.isGameFinished()) {
                val nextId = nextPuzzleId
                // An empty next id is treated like a missing one and clears the saved game.
                if(nextId != null && nextId.isNotEmpty()) {
                    PreferenceStore.savePausedGame(context, PausedGame(
                        nextId,
                        ArrayList(),
                        ArrayList<ArrayList<Int>>()
                    ))
                } else {
                    PreferenceStore.savePausedGame(context, null)
                }
            } else {
                // Encodes each tube back into the grid format loadTubes reads. Masked cells are
                // stored as code + 50, which loadTubes turns back into a hidden Color; for
                // example, masked code 3 is saved as 53.
                val data = ArrayList<ArrayList<Int>>()
                for(tube in tubes) {
                    val row = ArrayList<Int>()
                    for(color in tube.colors) {
                        if(color.code == -1) continue
                        if (color.isMasked()) {
                            row.add(color.code + 50)
                        } else {
                            row.add(color.code)
                        }
                    }
                    data.add(row)
                }
                // Saving moveHistory with the grid lets init restore both the undo stack and the
                // move count, which it takes from the history size.
                PreferenceStore.savePausedGame(context,
                    PausedGame(puzzle.id!!, moveHistory, data)
                )
            }
        }
    }


    override fun getMoveCount(): Int {
        return moveCount
    }

    override fun setMoveCount(moveCount: Int) {
        this.moveCount = moveCount
    }

    override fun selectTube(tubeId: Int) {
        selectedTube = tubeId
    }

    override fun getSelectedTube(): Int {
        return selectedTube
    }

    override fun hasMoveToUndo(): Boolean {
        return moveHistory.size > 0
    }

    /**
     * Records a finished game once. A win adds to winCount and lowers bestMoveRecord, where 0
     * means none yet; for example, a best of 12 and a win in 9 moves stores 9. Any other finished
     * result adds to loseCount. The next puzzle is unlocked and the data is flagged for upload
     * before saving.
     */
    private fun saveResult() {
        if (!scoreSaved) {
            if (gameResult.isGameFinished()) {
                scoreSaved = true
                val data = PuzzleDao.getUserPuzzleData(puzzle.id!!)
                when (gameResult) {
                    GameResult.WON -> {
                        data.winCount = data.winCount + 1
                        if (data.bestMoveRecord == 0 || data.bestMoveRecord > moveCount) {
                            data.bestMoveRecord = moveCount
                        }
                    }
                    else -> data.loseCount = data.loseCount + 1
                }
                val nextId = nextPuzzleId
                if (nextId != null) {
                    // Unlocks the next puzzle.
                    PuzzleDao.unlockPuzzle(nextId)
                }
                data.upSyncPending = true
                PuzzleDao.saveUserPuzzleData(null, data)
            }
        }
    }

    /**
     * Inflated with boardView as parent for layout parameters but not attached;
     * Tube.addTubeWithView receives boardView separately.
     */
    private fun inflateTubeContainer() : ViewGroup {
        return activity.layoutInflater.inflate(R.layout.layout_tube_container, boardView, false) as ViewGroup
    }

    /**
     * dispatchPourFrame reads board fields such as moveHistory and liquidView through the
     * puzzleBoard argument instead of through this.
     */
    companion object {
        // Moves and tilts the source tube over the target while pouring, then brings it back once the colors are moved
        internal fun dispatchPourFrame(
            downTurnState: Ref.IntRef,
            liftEndFrac: Double,
            from: Tube,
            targetSideX: Double,
            raisedX: Float,
            targetSideY: Double,
            raisedY: Double,
            pourStartAngle: Double,
            tiltSpan: Double,
            pourEndAngle: Double,
            to: Tube,
            colorCount: Int,
            colorDrop: Ref.BooleanRef,
            puzzleBoard: PuzzleBoard,
            fromId: Int,
            toId: Int,
            anim: ValueAnimator,
            listener: GameController.ActionCallback,
            va: ValueAnimator
        ) {
            // The whole block runs only while pouring; once the state leaves -1, later frames skip
            // straight to the hand-off check.
            if (downTurnState.element == -1) {
                val rotation: Double
                // Lift phase: the source moves from raisedX/raisedY to targetSideX/targetSideY while
                // tilting from 0 to pourStartAngle.
                if (va.animatedFraction <= liftEndFrac) {
                    // lift rescales 0..liftEndFrac to 0..1. For example, raisedX 100, targetSideX
                    // 400 and lift 0.5 put x at 250.
                    val lift = va.animatedFraction / liftEndFrac
                    from.tubeContainerView!!.x = (targetSideX - (targetSideX - raisedX) * (1 - lift)).toFloat()
                    from.tubeContainerView!!.y = (targetSideY - (targetSideY - raisedY) * (1 - lift)).toFloat()
                    rotation = pourStartAngle * lift
                } else {
                    from.tubeContainerView!!.x = targetSideX.toFloat()
                    from.tubeContainerView!!.y = targetSideY.toFloat()
                    // After the lift, the tilt grows linearly from pourStartAngle to reach
                    // pourEndAngle exactly at fraction 1. For example, with liftEndFrac 0.4, span
                    // 0.6 and angles 30 to 80, fraction 0.7 gives 55.
                    rotation = pourStartAngle +
                            (va.animatedFraction - liftEndFrac) / tiltSpan *
                            (pourEndAngle - pourStartAngle)
                }
                val rotationF = rotation.toFloat()
                // The source turns about its left edge for a negative tilt and its right edge
                // otherwise. The pivot height moves down toward upperGap as the fraction grows.
                if (pourEndAngle < 0) from.tubeContainerView!!.pivotX = 0f
                else from.tubeContainerView!!.pivotX =
                    BoardLayout.tubeWidth.toFloat()
                from.tubeContainerView!!.pivotY = (BoardLayout.upperGap * va.animatedFraction).toFloat()
                from.tubeContainerView!!.rotation = rotationF
                if (va.animatedFraction <= liftEndFrac) {
                    from.renderColorsWithWaveAnimation()
                    // During the lift, the target is drawn with fill fraction 0, so the colors
                    // already pushed into it stay out of view.
                    to.renderColorsWithFraction(0f, colorCount)
                } else {
                    // The sound and stream path are set once per pour, on the first frame after
                    // the lift; four or more colors reuse the three-color sound.
                    if (!colorDrop.element) {
                        when (colorCount) {
                            1 -> SoundPlayer.playSoundIfEnabled(
                                puzzleBoard.activity,
                                SoundType.WATER_DROP_ONE
                            )
                            2 -> SoundPlayer.playSoundIfEnabled(
                                puzzleBoard.activity,
                                SoundType.WATER_DROP_TWO
                            )
                            3 -> SoundPlayer.playSoundIfEnabled(
                                puzzleBoard.activity,
                                SoundType.WATER_DROP_THREE
                            )
                            else -> SoundPlayer.playSoundIfEnabled(
                                puzzleBoard.activity,
                                SoundType.WATER_DROP_THREE
                            )
                        }
                        // The stream runs straight down from the target's top to tubeHeight - rimGap
                        // below it, a quarter width in from the side the source pours from.
                        val gapY = to.startFPoint!!.y + BoardLayout.tubeHeight - BoardLayout.rimGap
                        val gapX = if (pourEndAngle >= 0) {
                            to.startFPoint!!.x + BoardLayout.tubeWidth / 4
                        } else {
                            to.startFPoint!!.x + BoardLayout.tubeWidth * 3 / 4
                        }
                        puzzleBoard.liquidView?.setPath(
                            from.topColor()!!,
                            FPoint((gapX).toFloat(), to.startFPoint!!.y),
                            FPoint((gapX).toFloat(), gapY.toFloat())
                        )
                        colorDrop.element = true
                    }
                    from.renderColorsWithWaveAnimation()
                    // The target's fill follows tilt progress: 0 at pourStartAngle and 1 at
                    // pourEndAngle. For example, angles 30 to 80 and a rotation of 55 fill half.
                    to.renderColorsWithFractionAndWaveAnimation(
                        ((Math.abs(rotationF) - Math.abs(pourStartAngle)) / (Math.abs(pourEndAngle) -
                                Math.abs(pourStartAngle))).toFloat(), colorCount
                    )
                }
                // Exact equality with 1f works because the animator reports a fraction of exactly
                // 1 on its last frame; this hands off to the block below in that same call.
                if (va.animatedFraction == 1f && downTurnState.element == -1) {
                    downTurnState.element = 1
                }
            }
            if (downTurnState.element == 1) {
                // Only now are the poured cells removed from the source; the target received them
                // when animateMove started.
                for (i in 0 until colorCount) {
                    from.popColor()
                }
                downTurnState.element = 2

                val move = Move(fromId, toId, colorCount)
                puzzleBoard.moveHistory.add(move)
                // The target unlocks here, before the swing back, while the source stays locked
                // until the return ends.
                puzzleBoard.moveCount++
                puzzleBoard.lockedTubes.remove(toId)

                to.renderColors()
                puzzleBoard.liquidView?.clear()
                from.renderColorsWithWaveAnimation()

                // Cancelling fires animateMove's cancel and end listeners, which run the
                // celebration and win checks on the board as already updated above.
                anim.cancel()
                val returnAnim = ValueAnimator.ofFloat(0f, 1f)

                // The current tilt is captured so the return can unwind it linearly to 0.
                val angle = from.tubeContainerView!!.rotation

                returnAnim.duration = 400
                returnAnim.addUpdateListener { animation ->
                    val fraction = animation.animatedFraction
                    from.tubeContainerView!!.rotation = angle * (1 - fraction)
                    // Over 400 ms, after a 100 ms delay, the tube swings from targetSideX back to
                    // raisedX and drops to its unraised startFPoint.y while its tilt returns to 0.
                    from.tubeContainerView!!.x = (raisedX + (targetSideX - raisedX) * (1 - fraction)).toFloat()
                    from.tubeContainerView!!.y = (from.startFPoint!!.y + (targetSideY - from.startFPoint!!.y) * (1 - fraction)).toFloat()
                    from.renderColorsWithWaveAnimation()
                    // State 2 guards against the final frame completing twice. Only then is the
                    // source unlocked, redrawn flat and the caller's callback run.
                    if (animation.animatedFraction == 1f && downTurnState.element == 2) {
                        downTurnState.element = 3
                        puzzleBoard.lockedTubes.remove(fromId)
                        from.renderColors()
                        listener.run()
                    }
                }
                // The return begins 100 ms after the pour ends, so the whole return takes 500 ms.
                returnAnim.startDelay = 100
                returnAnim.start()
            }
        }
    }
}
