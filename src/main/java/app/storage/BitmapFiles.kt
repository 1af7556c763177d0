/*
 * Stores bitmaps as files in the app's private files directory and checks whether such a file
 * exists. Both methods build the stored name the same way, so `fileExists` finds what `saveBitmap`
 * wrote. Any exception is logged rather than thrown.
 */
package app.storage

import android.content.Context
import android.graphics.Bitmap
import com.selrivio.water.sort.puzzle.SelriVioApplication
import java.io.File

object BitmapFiles {

    fun fileExists(fileName: String?, folder: String): Boolean {
        // A null name returns false without touching storage.
        fileName ?: return false
        var exists = false
        try {
            val context = SelriVioApplication.instance.applicationContext
            val filesPath = context.filesDir.path
            var storedName = fileName
            if (fileName.contains("/")) {
                storedName = fileName.replace("/", "")
            }
            // For example, fileName "a/b.png" in folder "icons" becomes "icons_ab.png". Removing
            // the slashes keeps the name flat, because `openFileOutput` rejects names that contain
            // path separators.
            storedName = "${folder}_$storedName"
            val file = File(filesPath, storedName)
            if (file.exists()) {
                exists = true
            }
        } catch (e: Exception) {
            Logger.logException(ImageLoader::class.java.simpleName, e)
        }

        return exists
    }

    fun saveBitmap(bmp: Bitmap?, fileName: String, folder: String) {
        val context = SelriVioApplication.instance.applicationContext
        try {
            var fname = fileName
            if (fileName.contains("/")) {
                fname = fileName.replace("/", "")
            }
            fname = "${folder}_$fname"
            // A null bitmap writes nothing.
            if (context.filesDir != null && bmp != null) {
                val out = context.openFileOutput(
                    fname,
                    Context.MODE_PRIVATE
                )
                val extensionPos = fname.lastIndexOf(".")
                val expectedFormatPosition = extensionPos + 1
                // The format comes from the text after the last dot. "icons_ab.PNG" gives "PNG"
                // and is saved as PNG. A name with no dot gives an index of -1, so the whole name
                // is taken and JPEG is used.
                val format = fname.substring(expectedFormatPosition)
                if (format.equals("png", ignoreCase = true)) {
                    // PNG is lossless and ignores the quality value of 70.
                    bmp.compress(Bitmap.CompressFormat.PNG, 70, out)
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }

                out.close()
            }
        } catch (e: Exception) {
            Logger.logException(ImageLoader::class.java.simpleName, e)
        }
    }
}
