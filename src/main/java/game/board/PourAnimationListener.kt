/*
 * Forwards every frame of a pour `ValueAnimator` to `PuzzleBoard.dispatchPourFrame`, passing along
 * the captured pour values and the current animation. The `IntRef` and `BooleanRef` fields are
 * shared mutable holders, so a change made during one frame is seen by later frames.
 */
package game.board

import android.animation.ValueAnimator
import com.selrivio.water.sort.puzzle.model.Tube
import kotlin.jvm.internal.Ref

class PourAnimationListener(
	val downTurnState: Ref.IntRef,
	val liftEndFrac: Double,
	val sourceTube: Tube,
	val targetSideX: Double,
	val raisedX: Float,
	val targetSideY: Double,
	val raisedY: Double,
	val pourStartAngle: Double,
	val tiltSpan: Double,
	val pourEndAngle: Double,
	val targetTube: Tube,
	val colorCount: Int,
	val colorDropStarted: Ref.BooleanRef,
	val board: PuzzleBoard,
	val fromTubeId: Int,
	val toTubeId: Int,
	val animator: ValueAnimator,
	val onDone: GameController.ActionCallback
) : ValueAnimator.AnimatorUpdateListener {

	override fun onAnimationUpdate(animation: ValueAnimator) {
		PuzzleBoard.dispatchPourFrame(
			downTurnState,
			liftEndFrac,
			sourceTube,
			targetSideX,
			raisedX,
			targetSideY,
			raisedY,
			pourStartAngle,
			tiltSpan,
			pourEndAngle,
			targetTube,
			colorCount,
			colorDropStarted,
			board,
			fromTubeId,
			toTubeId,
			animator,
			onDone,
			animation
		)
	}
}
