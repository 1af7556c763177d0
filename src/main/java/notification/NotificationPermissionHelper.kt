/*
 * Answers the notification permission check against the application context stored by initialize.
 */
package notification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.selrivio.water.sort.puzzle.SelriVioApplication

/**
 * Tells whether the app may post notifications. Before Android 13 no runtime permission exists,
 * so it is always granted there.
 */
object NotificationPermissionHelper {
    private lateinit var context: Context

    /** Binds the helper to the application context; call before [isPermissionGranted]. */
    fun initialize() {
        context = SelriVioApplication.instance.applicationContext
    }

    fun isPermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        // context is lateinit, so on Android 13 and later this line throws if initialize was not
        // called. Older versions return above without reading it.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }
}
