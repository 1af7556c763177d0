/*
 * Checks PuzzleManager's play-day counting, first-launch time and sound and vibration settings
 * against the values PreferenceStore holds, under a fresh Robolectric application per test.
 */
package core

import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager
import java.util.Calendar

/** Rules the launch and settings jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * The application for the current test; the day-one assert below relies on its startup having
     * already run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fakes a last play date daysAgo days back with the given count, runs trackPlayDays and
     * returns the resulting count.
     */
    private fun playDaysAfterLastPlay(daysAgo: Int, count: Int): Int {
        val last = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis
        PreferenceStore.putLong(app, "PREF_USER_LAST_PLAY_DATE", last)
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", count)
        PuzzleManager.trackPlayDays(app)
        return PreferenceStore.getInt(app, "PREF_USER_PLAY_DAYS_COUNT")
    }

    @Test
    fun playDaysCountConsecutiveDaysOnly() {
        // New install: first launch and day one recorded once
        assertEquals(1, PreferenceStore.getInt(app, "PREF_USER_PLAY_DAYS_COUNT"))
        val firstOpen = PuzzleManager.getFirstAppOpenTime(app)
        // Recording the launch a second time must not move the first-open time.
        PuzzleManager.recordFirstAppLaunch(app)
        assertEquals(firstOpen, PuzzleManager.getFirstAppOpenTime(app))

        // Worked cases with count 3: the same day stays 3, yesterday gives 4, and two days back
        // resets to 1.
        assertEquals(3, playDaysAfterLastPlay(0, 3))
        assertEquals(4, playDaysAfterLastPlay(1, 3))
        val before = System.currentTimeMillis()
        assertEquals(1, playDaysAfterLastPlay(2, 3))
        // The reset also stamps the last play date with the current time, at or after before.
        assertTrue(PuzzleManager.getLastPlayDate(app) >= before)
    }

    @Test
    fun settingsDefaultToOnAndKeepWhatWasSaved() {
        // With nothing saved yet, both settings read ON.
        assertEquals(SettingStatus.ON, PuzzleManager.loadSetting(app, SettingType.SOUND))
        assertEquals(SettingStatus.ON, PuzzleManager.loadSetting(app, SettingType.VIBRATION))
        PuzzleManager.saveSetting(app, SettingType.SOUND, SettingStatus.OFF)
        assertEquals(SettingStatus.OFF, PuzzleManager.loadSetting(app, SettingType.SOUND))
        // Saving one setting leaves the other untouched.
        assertEquals(SettingStatus.ON, PuzzleManager.loadSetting(app, SettingType.VIBRATION))
    }
}
