/*
 * Drives a fresh launch end to end under Robolectric. Each test starts with empty puzzle and
 * user_puzzle_data tables and first checks what the Application's startup already recorded. It
 * then builds the launcher activity and pumps the main looper until background work has stored
 * puzzles and inserted default products, or ten seconds pass. After that it advances looper time
 * in two steps to check the splash progress bar at its midpoint and at completion, when Home is
 * started and the splash finishes.
 */
package core

import android.content.Intent
import android.os.Looper
import app.monetization.InAppMarketManager
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import com.selrivio.water.sort.puzzle.view.activity.LauncherActivity
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.view.utils.TextProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import java.time.Duration

/** A new install starts from the Application and the splash, and ends on Home with puzzles stored. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Read through a getter, so each use asks Robolectric for the current test's Application
     * instead of holding one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun emptyTables() {
        // The database helper is a singleton reached through getInstance. Rows left by an earlier
        // test would make storedPuzzleCount non-zero before the launch does any work.
        PuzzleDbHelper.getInstance()!!.writableDatabase!!.run {
            delete("puzzle", null, null)
            delete("user_puzzle_data", null, null)
        }
    }

    /**
     * Counts only active puzzles, summed over the display levels; the polling loop below takes
     * zero to mean the puzzles are not stored yet.
     */
    private fun storedPuzzleCount() = DifficultyLevel.displayLevels().sumOf { PuzzleDao.getActivePuzzles(it).size }

    @Test
    fun newInstallLaunchesThroughSplashToHome() {
        // Application.onCreate ran whole
        assertSame(app, SelriVioApplication.instance)
        assertNotNull(SelriVioIAMSDK.getInstance())
        assertTrue(PreferenceStore.getLong(app, "PREF_FIRST_APP_OPEN_TIME") > 0)
        assertEquals(1, PreferenceStore.getInt(app, "PREF_USER_PLAY_DAYS_COUNT"))

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, LauncherActivity::class.java)
        val controller = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup()
        val activity = controller.get()
        val bar = activity.findViewById<TextProgressBar>(R.id.progressBar)

        // Background work: bundled sets (enciphered) fall through to the cloud sync; default products inserted
        val deadline = System.currentTimeMillis() + 10_000
        // Both conditions are polled because stored puzzles and inserted products are checked
        // separately. Idling the main looper runs posted callbacks, the sleep gives background
        // threads time, and the deadline bounds the wait at 10 s.
        while ((storedPuzzleCount() == 0 || !InAppMarketManager.isDefaultProductsInserted(app)) &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(storedPuzzleCount() > 0)
        assertTrue(PreferenceStore.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE"))
        assertTrue(InAppMarketManager.isDefaultProductsInserted(app))

        // At 1500 ms of looper time the bar is expected near half, so the splash is still open and
        // no activity has been started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue("half way at 1.5 s, was ${bar.progress}", bar.progress in 45..55)
        assertFalse(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // 1600 ms more takes the clock to 3100 ms in all. By then the bar reads 100, Home is the
        // next started activity, and the splash is finishing itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(100, bar.progress)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
