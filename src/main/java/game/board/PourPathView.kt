/*
 * Draws a straight colored band between two points on top of the board. `setPath` stores the color
 * and endpoints and redraws, and `clear` removes them so nothing is drawn.
 */
package game.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.model.Color
import com.selrivio.water.sort.puzzle.model.FPoint

/**
 * Overlay view that draws a colored band along the pour path.
 */
class PourPathView : View {

    private val paint = Paint()
    private var color: Color? = null
    private var startPoint: FPoint? = null
    private var endPoint: FPoint? = null
    /**
     * This is half the band's width, measured horizontally at each end.
     */
    private var halfWidth = SelriVioApplication.instance.resources.getDimension(R.dimen.dimen_3dp)

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // A transparent background lets the board show through everywhere outside the band.
        setBackgroundColor(0)
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    fun setPath(color: Color, startPoint: FPoint, endPoint: FPoint) {
        this.color = color
        this.startPoint = startPoint
        this.endPoint = endPoint
        invalidate()
    }

    fun clear() {
        color = null
        startPoint = null
        endPoint = null
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        val path = Path()
        path.reset()

        val c = color
        val s = startPoint
        val e = endPoint

        // If any of the three values is missing, the empty path is drawn and nothing appears.
        if (c != null && s != null && e != null) {
            paint.color = resources.getColor(c.getColorByColorCode())
            // The band is a quadrilateral with a horizontal edge at each end. Start (100, 50), end
            // (100, 300) and halfWidth 6 give a rectangle spanning x 94–106. Different x values at
            // the two ends make the band slant.
            path.moveTo(s.x - halfWidth, s.y)
            path.lineTo(s.x + halfWidth, s.y)
            path.lineTo(e.x + halfWidth, e.y)
            path.lineTo(e.x - halfWidth, e.y)
            path.lineTo(s.x - halfWidth, s.y)
        }

        canvas.drawPath(path, paint)
    }
}
