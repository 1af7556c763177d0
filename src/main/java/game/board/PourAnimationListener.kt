package game.board

import android.animation.ValueAnimator
import com.selrivio.water.sort.puzzle.model.Tube
import kotlin.jvm.internal.Ref

/**
 * Holds every pour parameter fixed when the animator is built and forwards them with each frame,
 * keeping the frame logic in PuzzleBoard.dispatchPourFrame.
 */
class PourAnimationListener(
	val ballRef: Ref.IntRef,
	val fromX: Double,
	val sourceTube: Tube,
	val fromY: Double,
	val radius: Float,
	val toX: Double,
	val toY: Double,
	val midX: Double,
	val midY: Double,
	val topY: Double,
	val targetTube: Tube,
	val targetIndex: Int,
	val counterRef: Ref.BooleanRef,
	val view: PuzzleBoard,
	val count: Int,
	val index: Int,
	val animator: ValueAnimator,
	val onDone: GameController.ActionCallback
) : ValueAnimator.AnimatorUpdateListener {

	/**
	 * Runs on every animation frame; the argument order must match dispatchPourFrame's parameter
	 * list.
	 */
	override fun onAnimationUpdate(animation: ValueAnimator) {
		PuzzleBoard.dispatchPourFrame(
			ballRef,
			fromX,
			sourceTube,
			fromY,
			radius,
			toX,
			toY,
			midX,
			midY,
			topY,
			targetTube,
			targetIndex,
			counterRef,
			view,
			count,
			index,
			animator,
			onDone,
			animation
		)
	}
}
