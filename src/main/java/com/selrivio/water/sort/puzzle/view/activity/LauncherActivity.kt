/*
 * Splash screen that starts background work, then fills a progress bar over 3000 ms and opens
 * HomeActivity. onCreate drops a duplicate launcher instance, then queues puzzle setup and, unless
 * already done, default product insertion on ExecutorHolder's executor. The countdown is cancelled
 * in onPause and rebuilt in onResume from the elapsed progress, so leaving and returning continues
 * the wait rather than restarting it.
 */
package com.selrivio.water.sort.puzzle.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import app.monetization.InAppMarketManager
import app.fenvelia.FenveLiaManager
import app.storage.ExecutorHolder
import databinding.ActivityLauncherBinding
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager

class LauncherActivity : BaseActivity() {
    private var countDownTimer: CountDownTimer? = null
    /**
     * Elapsed splash milliseconds, kept across pauses so a new timer covers only what remains.
     */
    private var progress = 0
    private val splashDuration = 3000
    private var timerStarted = false
    override val appOpenAdView: View
        get() = binding.appOpenAdLayout.appopenAdLoaderView
    private lateinit var binding: ActivityLauncherBinding

    @Synchronized
    private fun isPreloaded(): Boolean {
        return InAppMarketManager.isDefaultProductsInserted(this)
    }

    private fun startPreload() {
        // Skips queueing when the default products are already inserted.
        if (isPreloaded()) {
            return
        }

        ExecutorHolder.executorService.execute {
            InAppMarketManager.insertDefaultProducts(this)
        }
    }

    private fun setupPuzzles() {
        // Once this flag is set the puzzles are synced from the cloud; otherwise the defaults are
        // loaded.
        if (PreferenceStore.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE")) {
            PuzzleManager.syncPuzzlesFromCloud(false)
            return
        }
        PuzzleManager.loadDefaultPuzzles(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched again from the home screen while the app is already running: drop this instance
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action.equals(
                Intent.ACTION_MAIN
            )
        ) {
            finish()
            return
        }

        binding = ActivityLauncherBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        FenveLiaManager.initReviewManager(this@LauncherActivity)

        ExecutorHolder.executorService.execute { setupPuzzles() }

        FenveLiaManager.initReviewManager(this@LauncherActivity)

        startPreload()
        // Routes the launch intent through onNewIntent, which stores it as the activity's intent.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        if (!timerStarted) {
            // Duration is what remains: paused at 1200 ms, the new timer runs 1800 ms, and onTick
            // continues from 1200 because it subtracts from the full 3000.
            countDownTimer = object : CountDownTimer(splashDuration - progress.toLong(), 50) {
                override fun onTick(millisUntilFinished: Long) {
                    progress = (splashDuration - millisUntilFinished).toInt()
                    // progress is elapsed milliseconds and the bar (max 100) gets a thirtieth of
                    // it, so it fills over the 3000 ms splash: 1500 ms gives 50.
                    binding.progressBar.progress = progress / 30
                }

                override fun onFinish() {
                    binding.progressBar.progress = 100
                    progress = splashDuration
                    startActivity(Intent(this@LauncherActivity, HomeActivity::class.java))
                    // Finishing takes the splash off the back stack once HomeActivity is started.
                    finish()
                }
            }
            countDownTimer!!.start()
        }
    }
}
