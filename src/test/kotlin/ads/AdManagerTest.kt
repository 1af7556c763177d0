/*
 * Drives AdManager from real screens under Robolectric and checks results through AdStandIn's load
 * and show counters. Each test starts from AdTestSupport.resetAds and advances the main looper by
 * hand with idle, because ad answers are queued there and a callback runs only once the test idles
 * far enough. The tests cover rewarded, interstitial, banner and app-open ads, load retries, the
 * no-network popup and the remove-ads purchase.
 */
package ads

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.ads.banner.AdManager
import app.ads.banner.AdPlacement
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import listener.DismissListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import puzzle.sync.PuzzleManager
import java.time.Duration

/** Ads as the screens use them through AdManager, on the Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * A getter, so each access reads the application Robolectric built for the running test.
     */
    private val app get() = SelriVioApplication.instance

    /**
     * AdManager keeps its state between tests, so every test begins with nothing loaded and zeroed
     * counters.
     */
    @Before
    fun setUp() = AdTestSupport.resetAds()

    @After
    fun tearDown() {
        // removeAdsTurnsEveryAdOff sets this flag to true. Resetting it after each test keeps ads
        // enabled for the tests that follow.
        SelriVioIAMSDK.getInstance()!!.isRemoveAdsPurchased = false
    }

    /**
     * Runs main looper tasks due within ms. The default of 0 runs only tasks already due, such as
     * queued ad answers.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() takes the activity through create, start and resume, so Home's resume-time ad loads
     * are requested before the test goes on.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup()

    /**
     * With no active network info, connectivity checks see the device as offline.
     */
    private fun goOffline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Appends one word per callback, so tests can compare whole ordered sequences such as reward
     * followed by closed.
     */
    private fun recorder(events: MutableList<String>) = object : RewardedAdListener {
        override fun onRewardedAdLoaded() { events += "loaded" }
        override fun onRewardedAdLoadFailed(errorMessage: String) { events += "loadFailed" }
        override fun onRewardedAdShowFailed(errorMessage: String) { events += "showFailed" }
        override fun onUserEarnedReward() { events += "reward" }
        override fun onRewardedAdClosed() { events += "closed" }
    }

    /**
     * Counts onDismiss calls, letting tests tell whether a call dismissed at once, later, or not
     * at all.
     */
    private class Dismissals : DismissListener {
        var count = 0
        override fun onDismiss() { count++ }
    }

    // Watching an ad from Home's rewards popup adds undo and tube points.
    @Test
    fun homeWatchAdShowsLoaderThenAddsUndoAndTubePoints() {
        val home = home().get()
        // Point totals are read before the watch, so the later asserts check only the added
        // amounts.
        val undo = PuzzleManager.getUndoPointCount(home)
        val tubes = PuzzleManager.getHintPoints(home)

        // Opens the rewards popup that holds tvWatchAdCTA.
        home.findViewById<View>(R.id.clDiamondAndCoins).performClick()
        // The ad Home loaded on resume shows at once.
        home.findViewById<View>(R.id.tvWatchAdCTA).performClick()
        // The show is counted synchronously, before any idling.
        assertEquals(1, AdStandIn.showCount)

        // Delivers the queued reward and close callbacks; the points are added only after this.
        idle()
        assertEquals(undo + RemoteConfigHelper.homeVideoUndoRewardPoints.toInt(), PuzzleManager.getUndoPointCount(home))
        assertEquals(tubes + RemoteConfigHelper.homeVideoHintRewardPoints.toInt(), PuzzleManager.getHintPoints(home))
        // After the close the next rewarded ad is loaded.
        assertTrue(AdManager.isRewardedAdLoaded)
    }

    // Coming back to the foreground shows the overlay and the app-open ad.
    @Test
    fun appOpenAdShowsOverTheOverlayOnForeground() {
        // Android creates the manifest's providers at process start; Robolectric waits for a
        // request, so the one that starts ProcessLifecycleOwner is created here.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val controller = home()
        val home = controller.get()
        idle() // the app-open ad preloaded on resume

        // Backgrounds Home; the process-level stop is reported only after a delay.
        controller.pause().stop()
        idle(1000) // the process lifecycle reports the app stopped
        // Start alone, with no idling, shows the app-open ad at once.
        controller.start()
        assertTrue(home.isAdVisible())
        assertEquals(1, AdStandIn.showCount)

        idle() // the ad is closed
        assertFalse(home.isAdVisible())
        // Closed with the overlay gone: no second ad 5 s later.
        idle(6000)
        assertEquals(1, AdStandIn.showCount)
    }

    // Home's banner loads in its container, an interstitial shows on a later resume, the
    // banner is released on destroy.
    @Test
    fun homeBannerAndResumeInterstitial() {
        val controller = home()
        val home = controller.get()
        // Lets the banner and interstitial loads requested on resume answer.
        idle()
        val container = home.findViewById<ViewGroup>(R.id.bannerAdContainer)
        // The loaded banner is the container's first child.
        assertTrue((container.getChildAt(0) as AdView).isLoaded)
        assertTrue(AdManager.isInterstitialReady())
        assertEquals(0, AdStandIn.showCount)

        // A later resume shows the ready interstitial right away, before any idling.
        controller.pause().resume()
        assertEquals(1, AdStandIn.showCount)
        idle()
        // A shown interstitial no longer counts as ready, even after idling.
        assertFalse(AdManager.isInterstitialReady())

        // Taken before destroy, while it is still in the container, so that exact instance can be
        // checked.
        val banner = container.getChildAt(0) as AdView
        controller.pause().stop().destroy()
        assertTrue(banner.isDestroyed)
    }

    @Test
    fun rewardedLoadRetriesUpToRemoteConfigMaxButNotOnNetworkErrors() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        AdManager.setAdListener(recorder(events))
        // max comes from remote config. For example, with max 3, three NO_FILL failures and then a
        // success make 4 loads and one loaded event.
        val max = RemoteConfigHelper.getAdRetryMaxCount(AdPlacement.REWARD)

        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NO_FILL, max)
        AdManager.loadRewardedAd(activity)
        idle()
        // Failed attempts that are retried stay silent; only the final outcome reaches the
        // listener.
        assertEquals(listOf("loaded"), events)
        assertEquals(max + 1, AdStandIn.loadCount)

        AdTestSupport.resetAds()
        events.clear()
        // One failure more than the retries allow: the last attempt fails too, so loads stop at
        // max + 1 and loadFailed fires once.
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NO_FILL, max + 1)
        AdManager.loadRewardedAd(activity)
        idle()
        assertEquals(listOf("loadFailed"), events)
        assertEquals(max + 1, AdStandIn.loadCount)
        // The loading flag is cleared after giving up, so a later load request is not blocked.
        assertFalse(AdManager.isRewardedAdLoading)

        AdTestSupport.resetAds()
        events.clear()
        AdManager.setAdListener(recorder(events))
        // A network error is not retried: one load, one failure.
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NETWORK_ERROR)
        AdManager.loadRewardedAd(activity)
        idle()
        assertEquals(listOf("loadFailed"), events)
        assertEquals(1, AdStandIn.loadCount)

        // Shown: reward, then close.
        AdManager.loadRewardedAd(activity)
        idle()
        AdManager.setAdListener(recorder(events))
        // Cleared so that only the show's callbacks are compared.
        events.clear()
        AdManager.showRewardedAd(activity)
        idle()
        assertEquals(listOf("reward", "closed"), events)
        // A shown rewarded ad is consumed.
        assertFalse(AdManager.isRewardedAdLoaded)
    }

    // Home with its rewards popup open again after a watched ad whose reload failed: a new load
    // is not taken for the old request, so no ad pops up and no points are added.
    @Test
    fun aRewardedListenerHearsNoLoadAfterItsRequestEnded() {
        val home = home().get()
        idle()
        home.findViewById<View>(R.id.clDiamondAndCoins).performClick()
        // Makes the next load fail, which is the reload after the watched ad closes.
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NETWORK_ERROR)
        home.findViewById<View>(R.id.tvWatchAdCTA).performClick()
        // Lets the show, its callbacks and the failed reload run out.
        idle(600)
        val undo = PuzzleManager.getUndoPointCount(home)

        // Reopening the popup asks for a new rewarded ad, which now loads.
        home.findViewById<View>(R.id.clDiamondAndCoins).performClick()
        idle()
        assertTrue(AdManager.isRewardedAdLoaded)
        // Still only the first show: the new load did not trigger another.
        assertEquals(1, AdStandIn.showCount)
        assertEquals(undo, PuzzleManager.getUndoPointCount(home))
        // The popup stays open.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.popupView).visibility)
    }

    // A game screen's interstitial after Home's resume one: Home's closed listener is not run
    // again, so its banner stays.
    @Test
    fun aClosedListenerHearsOnlyTheAdShownAfterItWasSet() {
        val controller = home()
        val home = controller.get()
        idle()
        // Home's resume interstitial is shown and closed here, the first of two shows.
        controller.pause().resume()
        idle()
        // Home's banner after that first close, kept for an identity comparison.
        val banner = home.findViewById<ViewGroup>(R.id.bannerAdContainer).getChildAt(0)
        controller.pause().stop()

        // A plain Activity acts as the game screen.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.loadInterstitialAd(game)
        idle()
        AdManager.showInterstitialAd(game)
        idle()
        assertEquals(2, AdStandIn.showCount)
        // assertSame compares identity, so a banner rebuilt by Home's listener would fail even if
        // it were equal.
        assertSame(banner, home.findViewById<ViewGroup>(R.id.bannerAdContainer).getChildAt(0))
    }

    @Test
    fun interstitialLoadRetriesUpToRemoteConfigMaxButNotOnNetworkErrors() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Same retry rule as for rewarded ads, with the interstitial placement's own max.
        val max = RemoteConfigHelper.getAdRetryMaxCount(AdPlacement.INTERSTITIAL)

        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NO_FILL, max)
        AdManager.loadInterstitialAd(activity)
        idle()
        assertTrue(AdManager.isInterstitialReady())
        // max failures plus the success make max + 1 loads.
        assertEquals(max + 1, AdStandIn.loadCount)

        AdTestSupport.resetAds()
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NO_FILL, max + 1)
        AdManager.loadInterstitialAd(activity)
        idle()
        assertFalse(AdManager.isInterstitialReady())
        // Retries exhausted: the last of the max + 1 loads fails and no more follow.
        assertEquals(max + 1, AdStandIn.loadCount)

        AdTestSupport.resetAds()
        AdStandIn.failNextLoads(AdRequest.ERROR_CODE_NETWORK_ERROR)
        AdManager.loadInterstitialAd(activity)
        idle()
        assertFalse(AdManager.isInterstitialReady())
        // Network error: no retry.
        assertEquals(1, AdStandIn.loadCount)
        // A failed interstitial is replaced by the next load request.
        AdManager.loadInterstitialAd(activity)
        idle()
        assertTrue(AdManager.isInterstitialReady())
    }

    @Test
    fun noNetworkPopupOnlyOfflineAndWhenRemoteConfigAllowsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts hidden, so VISIBLE later proves that the popup call showed it.
        val container = FrameLayout(activity).apply { visibility = View.GONE }
        val dismissals = Dismissals()

        // Online: nothing shown, the caller goes on at once.
        assertFalse(AdManager.showNoNetworkAd(activity, container, dismissals, "Test"))
        assertEquals(1, dismissals.count)

        goOffline()
        // Offline but turned off by remote config: the result matches the online case.
        FirebaseRemoteConfig.getInstance().setRemoteValueForTest("show_network_popup", false)
        assertFalse(AdManager.showNoNetworkAd(activity, container, dismissals, "Test"))
        assertEquals(2, dismissals.count)

        FirebaseRemoteConfig.getInstance().setRemoteValueForTest("show_network_popup", true)
        // Offline and allowed: the call returns true, the container shows, and the dismissal waits
        // for the close.
        assertTrue(AdManager.showNoNetworkAd(activity, container, dismissals, "Test"))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(2, dismissals.count)
        // Closing dismisses once, hides the container and removes the popup, all without idling.
        container.findViewById<View>(R.id.tvNoNetworkClose).performClick()
        assertEquals(3, dismissals.count)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
    }

    @Test
    fun removeAdsTurnsEveryAdOff() {
        // Set before Home is built, so no ad is requested from the start.
        SelriVioIAMSDK.getInstance()!!.isRemoveAdsPurchased = true
        val home = home().get()
        idle()
        assertEquals(0, AdStandIn.loadCount)
        assertEquals(View.GONE, home.findViewById<View>(R.id.bannerAdContainer).visibility)
        assertFalse(AdManager.isInterstitialReady())

        // Called directly, so no lifecycle wait is needed for the app-open path.
        app.onMoveToForeground()
        assertFalse(home.isAdVisible())

        goOffline()
        val dismissals = Dismissals()
        // Offline as well, nothing is shown and the caller is dismissed at once.
        assertFalse(AdManager.showNoNetworkAd(home, FrameLayout(home), dismissals, "Test"))
        assertEquals(1, dismissals.count)
        // Not one ad was shown in the whole test, app-open included.
        assertEquals(0, AdStandIn.showCount)
    }
}
