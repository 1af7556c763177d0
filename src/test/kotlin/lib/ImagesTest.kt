/*
 * Runs ImageLoader and BitmapFiles against a real HTTP server on the loopback interface, which
 * each test starts fresh, so downloads cross a socket but never leave the machine. The server
 * answers only game.png, a blank 20 by 10 PNG. It counts every request, which lets a test tell a
 * fresh download from a read of the saved file. A download must save the plain image under its
 * name and folder and return a round copy, and a 404 must leave nothing saved. The network check
 * runs through Robolectric's shadow ConnectivityManager.
 */
package lib

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.storage.BitmapFiles
import app.storage.ImageLoader
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** Images downloaded over HTTP (OkHttp), saved to the files dir and read back round. */
@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    /**
     * Created in startServer before every test and stopped in stopServer after it, so no test sees
     * another test's server or port.
     */
    private lateinit var server: HttpServer
    /**
     * Number of requests the handler has served; JUnit builds a new instance of this class for
     * each test, so each test starts counting at zero.
     */
    private var requests = 0

    /**
     * Encodes a fully transparent ARGB image of the given size as PNG bytes; only its size matters
     * to the tests.
     */
    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", it)
    }.toByteArray()

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/icons/$name"

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/icons/") { exchange ->
            requests++
            if (exchange.requestURI.path.endsWith("/game.png")) {
                val body = png(20, 10)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                // A length of -1 sends the 404 with no body, which is how any name but game.png,
                // such as missing.png, fails.
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadSavesTheImageAndReadsItBackRound() {
        val url = url("game.png")
        assertFalse(ImageLoader.isImageSaved(url))
        assertFalse(BitmapFiles.fileExists(url, "images"))

        // As RemoteConfigHelper caches more-games icons: the url is the name, "images" the folder
        val round = ImageLoader.downloadImage(url, url, "images")
        assertNotNull(round)
        // Clipped to a circle with a 2 px ring: 4 px larger each way
        assertEquals(24, round!!.width)
        assertEquals(14, round.height)
        assertTrue(ImageLoader.isImageSaved(url))
        assertTrue(BitmapFiles.fileExists(url, "images"))
        // The saved file holds the image as downloaded: with false, loadSavedImage gives width 20,
        // not the 24 of the round copy.
        assertEquals(20, ImageLoader.loadSavedImage(url, false)!!.width)

        // Cached now: no second request
        assertNotNull(ImageLoader.downloadImage(url, url, "images"))
        assertEquals(1, requests)
    }

    @Test
    fun aFailedDownloadSavesNothing() {
        val url = url("missing.png")
        // missing.png takes the 404 branch, so the download yields null after exactly one request,
        // with no retry.
        assertNull(ImageLoader.downloadImage(url, url, "images"))
        assertEquals(1, requests)
        assertFalse(ImageLoader.isImageSaved(url))
        assertNull(ImageLoader.loadSavedImage(url, true))
        // A null url reports not saved instead of throwing.
        assertFalse(ImageLoader.isImageSaved(null))
    }

    @Test
    fun networkCheckCountsOnlyAConnectedNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // A Wi-Fi network in state CONNECTED counts. The next one is also available but only
        // CONNECTING, and it does not count, so availability alone is not enough.
        assertTrue(ImageLoader.isNetworkConnected(context))
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING)
        )
        assertFalse(ImageLoader.isNetworkConnected(context))
        // With no active network at all, the check answers false.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(ImageLoader.isNetworkConnected(context))
    }
}
