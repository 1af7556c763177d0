/*
 * Shared base for the app's screens: it locks portrait, keeps the system bars hidden in sticky
 * immersive mode, drives the shared AdManager through the lifecycle and logs analytics when a
 * screen is opened from a notification or deep link. Subclasses supply appOpenAdView, an overlay
 * whose visibility decides whether back presses are ignored. onResume registers the activity with
 * the application before resuming ads, while onPause and onDestroy pause or release ads before
 * calling super.
 */
package com.selrivio.water.sort.puzzle.view.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsLogger
import app.ads.banner.AdManager
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.model.FirebasePushNotificationType

abstract class BaseActivity : AppCompatActivity() {
    private var isGameScreen = false
    /**
     * True while a delayed hideSystemUi is pending, so repeated visibility changes post only one
     * hide.
     */
    private var systemUiHideScheduled: Boolean = false

    lateinit var adManager: AdManager

    private var firstFocus = true

    /**
     * False only for LauncherActivity, decided in onCreate.
     */
    var adsEnabled = true
        private set

    abstract val appOpenAdView: View

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Clearing the flag lets the next appearance of the bars schedule a new hide.
        systemUiHideScheduled = false
    }

    fun isAdVisible(): Boolean = appOpenAdView.visibility == View.VISIBLE

    fun hideAdView() {
        appOpenAdView.visibility = View.GONE
    }

    fun showAdView() {
        appOpenAdView.apply {
            // An empty listener makes the overlay clickable, so it takes taps instead of passing
            // them to the views beneath.
            setOnClickListener {}
            visibility = View.VISIBLE
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does nothing while the ad overlay is showing.
        if (isAdVisible()) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        adManager = AdManager.getInstance()

        window.decorView.apply {
            // Hide the system bars again a few seconds after they become visible
            setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    if (!systemUiHideScheduled) {
                        systemUiHideScheduled = true
                        postDelayed({ hideSystemUi() }, 3000)
                    }
                }
            }
        }
        isGameScreen = this is PuzzleGamePlayActivity || this is DifficultySelectionActivity

        adsEnabled = this !is LauncherActivity

        // An extra of -1, or one that isn't an int, reads as -1 and is logged as a deep link click
        // instead of a notification.
        if (intent.hasExtra("notification_id")) {
            val notificationId = intent.getIntExtra("notification_id", -1)
            if (notificationId != -1) {
                val pushNotificationType = FirebasePushNotificationType.valueOf(notificationId)
                // Known types log one event with their description; unknown ids log two events
                // carrying the raw id, e.g. 7 gives NotificationClicked_7.
                if (pushNotificationType != null) {
                    AnalyticsLogger.logEvent(
                        "PushNotificationClicked",
                        "PushNotificationClicked",
                        "PushNotificationClicked_" + pushNotificationType.description,
                        "PushNotificationClicked_" + pushNotificationType.description
                    )
                } else {
                    AnalyticsLogger.logEvent(
                        "NotificationClicked_$notificationId",
                        "NotificationClicked_$notificationId",
                        "NotificationClicked_$notificationId"
                    )
                    AnalyticsLogger.logEvent(
                        "NotificationClicked",
                        "NotificationClicked",
                        "NotificationClicked_$notificationId",
                        "NotificationClicked_$notificationId"
                    )
                }
            } else {
                AnalyticsLogger.logEvent(
                    "deeplinkClicked",
                    "deeplinkClicked",
                    "deeplinkClicked"
                )
                AnalyticsLogger.logEvent(
                    "deeplinkClicked",
                    "deeplinkClicked",
                    "deeplinkClicked",
                    "deeplinkClicked"
                )
            }
        }
    }

    override fun onDestroy() {
        adManager.release()
        super.onDestroy()
    }

    override fun onPause() {
        adManager.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        SelriVioApplication.instance.setActivity(this)
        adManager.resume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides on gaining focus the first time, and afterwards only when no delayed hide is
        // pending, so a pending one is not doubled.
        if (hasFocus && (firstFocus || !systemUiHideScheduled)) {
            firstFocus = false
            hideSystemUi()
        }
    }
}
