/*
 * Reads a stored image, named "images_" plus the URL with slashes removed, from the app's private
 * files. By default it crops the image to a circle with a fixed 2 px white border.
 * ImageLoader.downloadImage calls loadCachedImage both before downloading and after saving.
 */
package app.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.selrivio.water.sort.puzzle.SelriVioApplication

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import kotlin.math.min

internal object LocalImageLoader {

    /**
     * The same 2 px value pads each side and sets the stroke width, which is centred on the
     * circle's edge. E.g. 50x50 in gives 54x54 out, centre (27, 27), radius 25.
     */
    private fun roundBitmap(bitmap: Bitmap): Bitmap {
        val pictureWidth = bitmap.width
        val pictureHeight = bitmap.height
        val border = 2f
        val radius = min((pictureHeight / 2), (pictureWidth / 2))
        val borderSize = (2 * border).toInt()
        val output = Bitmap.createBitmap(
            pictureWidth + borderSize,
            borderSize + pictureHeight, Bitmap.Config.ARGB_4444
        )
        val paint = Paint()
        paint.isAntiAlias = true
        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL

        // draw the circle that masks the picture
        canvas.drawCircle(pictureWidth / 2f + border, pictureHeight / 2f + border, radius.toFloat(), paint)

        // SRC_IN keeps picture pixels only inside the circle drawn first.
        paint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, border, border, paint)
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        paint.strokeWidth = border

        // draw the border around the picture
        canvas.drawCircle(
            pictureWidth / 2f + border, pictureHeight / 2f + border, radius.toFloat(),
            paint
        )
        return output
    }

    /**
     * Returns null for a null URL, a missing file (logged under ImageLoader's tag) or undecodable
     * data. Callers who want the square image must pass isRound = false.
     */
    fun loadCachedImage(url: String?, isRound: Boolean = true): Bitmap? {
        if (url == null) {
            return null
        }
        val imageFileName = url.replace("/", "")
        val context = SelriVioApplication.instance.applicationContext
        val finalImageFileName = "images_$imageFileName"
        var bitmap: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            options.inDither = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inMutable = true
            var inputStream: FileInputStream? = null
            try {
                inputStream = context.openFileInput(finalImageFileName)
            } catch (e: FileNotFoundException) {
                Logger.logException(ImageLoader::class.java.simpleName, e)
            }
            if (inputStream != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(inputStream.fd, null, options)
                    // The early return still runs the finally block, so the stream is closed.
                    if (bitmap == null) {
                        return null
                    }
                    if (isRound) {
                        bitmap = roundBitmap(bitmap)
                    }
                } catch (e: IOException) {
                    Logger.logException(ImageLoader::class.java.simpleName, e)
                } finally {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        Logger.logException(ImageLoader::class.java.simpleName, e)
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            Logger.logException(
                ImageLoader::class.java.simpleName,
                Exception(e)
            )
        }
        return bitmap
    }
}
