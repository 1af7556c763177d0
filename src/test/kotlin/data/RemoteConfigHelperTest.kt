/*
 * Checks RemoteConfigHelper's typed reads from FirebaseRemoteConfig and its fetch, which downloads
 * the icons named in more_games. A value set through setRemoteValueForTest overrides the built-in
 * default until tearDown sets it back to null. Number getters fall back to the default when the
 * remote value is not above zero, and JSON getters give null or a default when the text does not
 * parse. The fetch test serves a real PNG from a local HTTP server and waits until BitmapFiles
 * reports the file.
 */
package data

import android.graphics.Bitmap
import android.os.Looper
import app.storage.BitmapFiles
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Typed getters over the Remote Config stand-in, and the icon download after a fetch. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigHelperTest {
    private val remote = FirebaseRemoteConfig.getInstance()
    /**
     * Every key a test overrides, so tearDown can clear them all; a key that was set but not
     * listed here would leak into the next test.
     */
    private val keys = listOf(
        "rate_popup_puzzle_wins", "max_undo_reward_points", "can_show_app_open_ad",
        "puzzle_count_for_ad_list", "more_games", "more_games_order", "min_supported_app_version_map"
    )

    @After
    fun tearDown() = keys.forEach { remote.setRemoteValueForTest(it, null) }

    @Test
    fun typedGettersFallBackToDefaultsForValuesNotAboveZero() {
        // The default is 3. A remote 7 is used, and a remote 0 falls back to 3 again.
        assertEquals(3, RemoteConfigHelper.getInt("rate_popup_puzzle_wins"))
        remote.setRemoteValueForTest("rate_popup_puzzle_wins", 7)
        assertEquals(7, RemoteConfigHelper.getInt("rate_popup_puzzle_wins"))
        remote.setRemoteValueForTest("rate_popup_puzzle_wins", 0)
        assertEquals(3, RemoteConfigHelper.getInt("rate_popup_puzzle_wins"))
        remote.setRemoteValueForTest("max_undo_reward_points", -4)
        // -4 is not above zero, so the default of 9 is returned.
        assertEquals(9L, RemoteConfigHelper.maxUndoRewardPoints)
        // A remote false is kept
        assertTrue(RemoteConfigHelper.canShowAppOpenAd)
        remote.setRemoteValueForTest("can_show_app_open_ad", false)
        assertFalse(RemoteConfigHelper.canShowAppOpenAd)
    }

    @Test
    fun puzzleCountForAdReadsTheLevelsEntryAndIgnoresShortLists() {
        // The defaults are 1 for EASY and 0 for MEDIUM. With [9,4,3,2,1], EASY reads 4 and EXPERT
        // reads 1, that is index 1 and index 4.
        assertEquals(1, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EASY))
        assertEquals(0, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.MEDIUM))
        remote.setRemoteValueForTest("puzzle_count_for_ad_list", "[9,4,3,2,1]")
        assertEquals(4, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EASY))
        assertEquals(1, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EXPERT))
        // A three-entry list is too short to cover the levels, so it is ignored and EASY keeps its
        // default of 1.
        remote.setRemoteValueForTest("puzzle_count_for_ad_list", "[5,5,5]")
        assertEquals(1, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EASY))
        remote.setRemoteValueForTest("puzzle_count_for_ad_list", "not json")
        assertEquals(0, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.HARD))
    }

    @Test
    fun moreGamesAndMinVersionsParseOrGiveNull() {
        // JSON values that were never set give null rather than an empty map or list.
        assertNull(RemoteConfigHelper.moreGamesMap)
        assertNull(RemoteConfigHelper.moreGamesOrder)
        assertNull(RemoteConfigHelper.minSupportedAppVersionMap)
        remote.setRemoteValueForTest("more_games", """{"3":{"url":"u3","packageName":"p.three","title":"T"}}""")
        remote.setRemoteValueForTest("more_games_order", "[3,1]")
        remote.setRemoteValueForTest("min_supported_app_version_map", """{"1":20}""")
        // Map keys arrive as JSON strings and come back as Int keys.
        assertEquals("p.three", RemoteConfigHelper.moreGamesMap!![3]!!.packageName)
        assertEquals(listOf(3, 1), RemoteConfigHelper.moreGamesOrder)
        assertEquals(20, RemoteConfigHelper.minSupportedAppVersionMap!![1])
        // One broken document turns the whole map to null.
        remote.setRemoteValueForTest("more_games", "{broken")
        assertNull(RemoteConfigHelper.moreGamesMap)
    }

    @Test
    fun fetchDownloadsMoreGamesIconsToFilesDir() {
        // A real 8x8 PNG, so the download receives image bytes that can be decoded.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/icon.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/icon.png"
            remote.setRemoteValueForTest("more_games", """{"5":{"url":"$url","packageName":"p.five"}}""")
            // The file is looked up by its URL under images. It must be absent before the fetch,
            // or the check after the fetch proves nothing.
            assertFalse(BitmapFiles.fileExists(url, "images"))

            RemoteConfigHelper.fetchConfig()
            shadowOf(Looper.getMainLooper()).idle()

            // The download runs on the app's executor: wait for it, at most 10 s
            for (i in 1..200) if (!BitmapFiles.fileExists(url, "images")) Thread.sleep(50)
            assertTrue(BitmapFiles.fileExists(url, "images"))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running on its
            // port.
            server.stop(0)
        }
    }
}
