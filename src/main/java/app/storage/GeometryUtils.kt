package app.storage

import com.selrivio.water.sort.puzzle.model.FPoint

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeometryUtils {

    /**
     * Calculates the distance between two points (x1, y1) and (x2, y2).
     *
     * @param pointA  The first point.
     * @param pointB  The second point.
     * @return  The distance between the two points.
     */
    fun distance(pointA: FPoint, pointB: FPoint): Float {
        val x1 = pointA.x
        val x2 = pointB.x
        val y1 = pointA.y
        val y2 = pointB.y
        // Differences are squared in Double before the result is narrowed to Float.
        return sqrt((x1.toDouble() - x2).pow(2.0) + (y1.toDouble() - y2).pow(2.0)).toFloat()
    }

    /**
     * Moves a point by distance * cosine along x and by distance * tangent * cosine along y.
     *
     * @param pointA  The starting point.
     * @param tangent  The slope's tangent, applied to the y offset only.
     * @param cosine  The slope's cosine, applied to both offsets.
     * @param distance  The distance along the slope.
     * @return  The new point.
     */
    fun offsetPoint(pointA: FPoint, tangent: Double, cosine: Double, distance: Float): FPoint {
        // E.g. point (0, 0), tangent = 2, cosine = 0.5, distance = 10 gives (5, 10).
        val x = (pointA.x + distance * cosine).toFloat()
        val y = (pointA.y + distance * tangent * cosine).toFloat()
        return FPoint(x, y)
    }

    /**
     * Calculates, with the Law of Sines, the angle opposite side AC in a triangle
     * formed by points A, B, and C that has a right angle at A.
     *
     * @param pointA  The first point.
     * @param pointB  The second point.
     * @param pointC  The third point.
     * @return  The angle in degrees.
     */
    fun computeAngle(pointA: FPoint, pointB: FPoint, pointC: FPoint): Double {
        // sin(90°) is 1, so this is asin(|AC| / |BC|); e.g. |AC| = 1, |BC| = 2 gives 30. The
        // result is NaN when |AC| exceeds |BC|.
        return Math.toDegrees(
            asin(
                (distance(pointA, pointC) * sin(Math.toRadians(90.0))) / distance(
                    pointB,
                    pointC
                )
            )
        )
    }

    /**
     * Calculates the cosine of the angle whose tangent is d.
     *
     * @param d  The tangent of the angle.
     * @return  The cosine of the angle.
     */
    fun cosineFromTangent(d: Double): Double {
        // Always positive, so it matches angles within ±90°; e.g. d = 1 gives about 0.707, the
        // cosine of 45°.
        return sqrt(1 / (d * d + 1))
    }

    /**
     * Calculates the length of a side in a right triangle using the Law of Sines.
     *
     * @param pointA  The first point.
     * @param pointC  The second point.
     * @param angle  The angle of the right triangle.
     * @return  The length of the side of the triangle.
     */
    fun lawOfSinesSide(pointA: FPoint, pointC: FPoint, angle: Float): Float {
        // Since sin(90° - angle) equals cos(angle), this is |AC| * tan(angle) with angle in
        // degrees; e.g. |AC| = 10 and angle 45 give 10.
        return abs(
            (distance(pointA, pointC) * sin(Math.toRadians(angle.toDouble()))) / sin(
                Math.toRadians((90 - angle).toDouble())
            )
        )
            .toFloat()
    }

}
