/*
 * Fetches images by URL, stores them, and reads them back as bitmaps from the app's private files
 * directory, optionally cropped to a circle with a white border. downloadImage first asks
 * LocalImageLoader for a cached copy. Otherwise it downloads, hands the decoded bitmap to
 * BitmapFiles.saveBitmap, and rereads through LocalImageLoader, so whatever it returns comes from
 * storage. Stored files are looked up as "images_" plus the URL with every slash removed, and
 * exceptions are logged through Logger.
 */
package app.storage

import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.math.min

object ImageLoader {

    /**
     * ARGB_4444 keeps alpha for the transparent corners at 16 bits per pixel, half the memory of
     * ARGB_8888 but with coarser colour.
     */
    private val bitmapConfig = Bitmap.Config.ARGB_4444

    /**
     * A new client is built for every download; the same 60000 ms (60 s) value goes to the connect,
     * read and write timeouts.
     */
    private fun createHttpClient(): OkHttpClient {
        val client = OkHttpClient()
        val timeout = 60000L

        client.setConnectTimeout(
            timeout,
            TimeUnit.MILLISECONDS
        )
        client.setReadTimeout(
            timeout,
            TimeUnit.MILLISECONDS
        )
        client.setWriteTimeout(
            timeout,
            TimeUnit.MILLISECONDS
        )

        return client
    }

    /**
     * Pads the picture by border on each side and keeps only a centred circle, whose radius is
     * half the smaller side, outlined in white. E.g. a 100x80 picture with a 4 px border gives a
     * 108x88 output, circle centre (54, 44), radius 40.
     */
    private fun roundBitmapWithBorder(bitmap: Bitmap): Bitmap {
        val context = SelriVioApplication.instance.applicationContext

        val border =
            context.resources.getDimension(R.dimen.avatar_border_size)
        val pictureWidth = bitmap.width
        val pictureHeight = bitmap.height
        val radius = min((pictureHeight / 2), (pictureWidth / 2))
        val borderSize = (2 * border).toInt()
        val output = Bitmap.createBitmap(
            pictureWidth + borderSize,
            borderSize + pictureHeight, bitmapConfig
        )
        val paint = Paint()
        paint.isAntiAlias = true
        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL

        // draw the circle that masks the picture
        canvas.drawCircle(
            pictureWidth / 2f + border, pictureHeight / 2f + border,
            radius.toFloat(), paint
        )

        // SRC_IN keeps the picture only where the filled circle already has alpha, clipping it to
        // the circle.
        paint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, border, border, paint)
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        paint.color = context.resources.getColor(R.color.white)
        paint.strokeWidth =
            context.resources.getDimension(R.dimen.avatar_border_stroke_size)

        // draw the border around the picture
        canvas.drawCircle(
            pictureWidth / 2f + border, pictureHeight / 2f + border, radius.toFloat(),
            paint
        )
        return output
    }

    /**
     * Returns the cached bitmap for the url, downloading and saving it first if it is not cached
     *
     * @param urlString used to download the image
     * @param imageName string to be used to give a name to image
     * @param folder    folder passed on when saving the image
     */
    fun downloadImage(urlString: String, imageName: String, folder: String): Bitmap? {
        // Declared outside the try so the finally block can close the body whatever happens.
        var response: Response? = null
        try {
            val cacheImage = LocalImageLoader.loadCachedImage(urlString)
            if (cacheImage != null) {
                return cacheImage
            }
            val builder = Request.Builder()
            builder.url(urlString)
            val request = builder.build()
            val client = createHttpClient()
            response = client.newCall(request).execute()
            // A null response is treated as 404. Only exactly 200 is decoded and saved; any other
            // code skips straight to the reread below.
            if ((response?.code() ?: 404) == 200) {
                val options = BitmapFactory.Options()
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inMutable = true

                // decodeStream returns null when the body can't be decoded, and that null still
                // goes to saveBitmap.
                val bitmap = BitmapFactory.decodeStream(
                    response?.body()?.byteStream(), null, options
                )

                BitmapFiles.saveBitmap(bitmap, imageName, folder)
            }
        } catch (e: Exception) {
            // Any exception, including a network timeout, is logged, and control falls through to
            // the reread, so the caller gets its result instead of an exception.
            Logger.logException(ImageLoader::class.java.simpleName, e)
        } finally {
            try {
                // Closing the body releases the connection; a failure here is logged and does not
                // change the result.
                response?.body()?.close()
            } catch (e: Exception) {
                Logger.logException(ImageLoader::class.java.simpleName, e)
            }
        }
        // Uses loadCachedImage's default isRound = true, so the result is the circular version
        // with a 2 px white border. It is null unless a file named from the URL now exists.
        return LocalImageLoader.loadCachedImage(urlString)
    }

    fun isImageSaved(imageUrl: String?): Boolean {
        if (imageUrl == null) {
            return false
        }
        try {
            // E.g. "a/b/c.png" becomes "images_abc.png" under filesDir, the same name
            // loadSavedImage and LocalImageLoader open.
            val imageFileName = if (imageUrl.contains("/")) {
                imageUrl.replace("/", "")
            } else {
                imageUrl
            }

            val context = SelriVioApplication.instance.applicationContext
            val location: String = context.filesDir.path
            val finalImageFileName = "images_$imageFileName"
            val file = File(location, finalImageFileName)
            return file.exists()
        } catch (e: Exception) {
            Logger.logException(ImageLoader::class.java.simpleName, e)
        }
        return false
    }

    /**
     * If saved image is present in cache return the bitmap
     *
     * @param url      used to download the image
     * @param isRound  true to crop the image to a circle with a border
     */
    fun loadSavedImage(url: String?, isRound: Boolean): Bitmap? {
        // Same lookup as LocalImageLoader.loadCachedImage, but rounding is opt-in and uses the
        // resource-sized border from roundBitmapWithBorder. A missing file is logged and gives
        // null.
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
                    // Reads through the stream's descriptor. A null result means the file isn't a
                    // decodable image, so bitmap stays null and null is returned.
                    bitmap = BitmapFactory.decodeFileDescriptor(inputStream.fd, null, options)
                    bitmap?.let {
                        return if (isRound) {
                            roundBitmapWithBorder(it)
                        } else {
                            it
                        }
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

    /**
     * @return True if the active network is connected, or if the check itself fails.
     */
    fun isNetworkConnected(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no default network, which counts as not
            // connected.
            activeNetwork != null && activeNetwork.state == NetworkInfo.State.CONNECTED
        } catch (e: java.lang.Exception) {
            Logger.logException(ImageLoader::class.java.simpleName, e)
            true
        }
    }

}
