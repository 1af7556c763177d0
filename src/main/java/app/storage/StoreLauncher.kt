/*
 * Opens app pages in the Play Store with a fixed campaign referrer, checks whether a package can
 * be launched, and opens the wireless settings screen. Launch failures are logged, not thrown.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object StoreLauncher {

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        // This is null when the package is absent or has no launcher activity. From Android 11 it
        // is also null for packages hidden by package-visibility rules.
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun openPlayStore(context: Context, appId: String?) {
        try {
            // A null appId is concatenated as "null". The referrer is percent-encoded so it
            // travels as a single query value.
            val playStoreUrl = "https://play.google.com/store/apps/details?id=" + appId +
                "&referrer=utm_source%3Dwatersort%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames"

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl))
            intent.setPackage("com.android.vending") // Ensures it opens in Play Store
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                Logger.logException(StoreLauncher::class.java.simpleName, e)
                // Fall back to any app that can open the link
                val playStoreUrl = "https://play.google.com/store/apps/details?id=" + appId +
                    "&referrer=utm_source%3Dwatersort%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
            } catch (fallbackError: Exception) {
                Logger.logException(StoreLauncher::class.java.simpleName, fallbackError)
            }
        }
    }

    fun openWirelessSettings(context:Context) {
        try {
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            // startActivity throws when no activity handles the action, or when called from a
            // non-Activity context without FLAG_ACTIVITY_NEW_TASK; both are caught and logged.
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.logException(StoreLauncher::class.java.simpleName, e)
        }
    }
}
