/*
 * Checks PuzzleManager.syncPuzzlesFromCloud copying the puzzles_ref node of the Firebase Realtime
 * Database into SQLite. Before and after each test the node is seeded from firebase-database.json,
 * and the tables are emptied before each test. Each test also sets the set-two preference before
 * syncing. sync starts the pull and idles the main looper so posted listeners run, while the
 * SyncCallback counters record how each run ended. The tests cover paging, where a full page leads
 * to a further fetch, and the one-hour cutoff that skips an unforced sync.
 */
package data

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.SyncCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager
import java.util.Calendar

/** Puzzles reach SQLite from the database stand-in, page by page. */
@RunWith(RobolectricTestRunner::class)
class PuzzleSyncTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Parsed once per test instance into a map of id to puzzle fields, taken from under the
     * puzzles_ref key. Gson reads JSON numbers into Any as Doubles, which is why stored data is
     * compared only after a JSON round trip further down.
     */
    private val served: Map<String, Map<String, Any?>> = Gson().fromJson<Map<String, Map<String, Map<String, Any?>>>>(
        javaClass.classLoader!!.getResource("firebase-database.json")!!.readText(),
        object : TypeToken<Map<String, Map<String, Map<String, Any?>>>>() {}.type
    )["puzzles_ref"]!!
    /**
     * JUnit builds a new instance for each test, so both counters start at zero.
     */
    private var successes = 0
    private var failures = 0
    private val callback = object : SyncCallback {
        override fun success() { successes++ }
        override fun failure() { failures++ }
    }

    @Before
    fun setUp() {
        // The stand-in and the database helper outlive a test: start each from the data file, empty tables
        FirebaseDatabase.getInstance().getReference("puzzles_ref").setValue(served)
        PuzzleDbHelper.getInstance()!!.writableDatabase!!.run {
            delete("puzzle", null, null)
            delete("user_puzzle_data", null, null)
        }
    }

    @After
    fun tearDown() {
        // Restores the node, so a test that added puzzles does not change what the next test
        // reads.
        FirebaseDatabase.getInstance().getReference("puzzles_ref").setValue(served)
    }

    private fun storedIds() = DifficultyLevel.displayLevels().flatMap { PuzzleDao.getActivePuzzles(it) }.map { it.id!! }

    private fun sync(force: Boolean) {
        PuzzleManager.syncPuzzlesFromCloud(force, callback)
        // The assertions after each call expect the run to have reported by the time the looper is
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fullPageFetchesNextPageOfNewerPuzzlesOnly() {
        PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
        sync(true)
        // The newest stored modification time is the base. Each added puzzle is newer by i, from
        // newest + 1 to newest + 160, so only they lie beyond what the first sync stored.
        val newest = PuzzleDao.getLastModificationTime()
        // 160 newer puzzles: a full page of 155, then a short one of 5
        val newer = (1..160).associate { i ->
            val id = "new-%03d".format(i)
            // difficultyLevelId cycles through 2 + i % 4, and statusId is 2 throughout; the
            // expected count takes all 160 as active display puzzles.
            id to mapOf(
                "id" to id, "creationTime" to newest + i, "lastModificationTime" to newest + i,
                "difficultyLevelId" to 2 + i % 4, "statusId" to 2, "masked" to false,
                "data" to listOf(listOf(1, 1, 1, 1), listOf<Int>())
            )
        }
        FirebaseDatabase.getInstance().getReference("puzzles_ref").setValue(served + newer)
        successes = 0

        sync(true)

        // Each served and each new puzzle is stored once, and the last page moves the newest time
        // to newest + 160. One success shows that both pages count as a single run.
        assertEquals(served.size + 160, storedIds().size)
        assertEquals(newest + 160, PuzzleDao.getLastModificationTime())
        assertEquals(1, successes)
        assertEquals(0, failures)
    }

    @Test
    fun shortPageEndsRunAndCutoffSkipsLaterSync() {
        PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
        val before = Calendar.getInstance().timeInMillis
        // Not forced and never synced: the cutoff has passed
        sync(false)
        assertEquals(served.keys.sorted(), storedIds().sorted())
        assertEquals(
            served.getValue("wsp-3-01")["data"],
            Gson().fromJson(Gson().toJson(PuzzleDao.getPuzzle("wsp-3-01").data), List::class.java)
        )
        assertEquals(1, successes)
        // The run stamps its time in PREF_LAST_PUZZLES_DOWN_SYNC_TIME, and the cutoff below is
        // measured from that stamp.
        assertTrue(PreferenceStore.getLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME") >= before)

        // Synced just now: a later unforced sync within the cutoff (3600000 ms) does nothing
        PuzzleDbHelper.getInstance()!!.writableDatabase!!.delete("puzzle", null, null)
        sync(false)
        assertEquals(0, storedIds().size)
        assertEquals(1, successes)

        // Once the cutoff has passed it syncs again
        PreferenceStore.putLong(
            context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME", Calendar.getInstance().timeInMillis - 3600001
        )
        sync(false)
        assertEquals(served.size, storedIds().size)
        assertEquals(2, successes)
    }
}
