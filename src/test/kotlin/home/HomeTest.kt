/*
 * Drives the home screen end to end under Robolectric: each test opens HomeActivity through
 * launch(), taps views with click() or back(), then reads counters, started intents, toasts and
 * the shared popup container. Time moves only through idle(), which advances the main looper
 * clock, so debounces, countdowns and popup delays are reached deterministically. Preferences,
 * remote config values set through remote() and the win rows written by wins() are the state that
 * decides what Home shows. The @Before and @After methods reset ads, wins and the remote keys, so
 * each test starts from the same base. Popup timing rules are also called directly through the
 * managers' show methods, with stored timestamps moved into the past.
 */
package home

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.fenvelia.FenveLiaManager
import app.monetization.InAppMarketManager
import ads.AdTestSupport
import com.google.android.gms.ads.AdStandIn
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.inappmarket.ui.store.IAMView
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.db.PuzzleDbHelper
import com.selrivio.water.sort.puzzle.model.AppUpdateSection
import com.selrivio.water.sort.puzzle.model.Callback
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.PausedGame
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import com.selrivio.water.sort.puzzle.view.activity.DifficultySelectionActivity
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import com.selrivio.water.sort.puzzle.view.activity.PuzzleGamePlayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import prefs.PreferenceStore
import puzzle.sync.PuzzleManager
import java.io.File
import java.time.Duration

/** Home as a user meets it: the real HomeActivity, clicks with performClick, time on the main looper clock. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = SelriVioApplication.instance
    private val config get() = FirebaseRemoteConfig.getInstance()
    /**
     * Every remote config key a test overrides is recorded here, so reset() can put each one back
     * to null after the test.
     */
    private val setKeys = ArrayList<String>()
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var activity: HomeActivity
    /**
     * Every popup on Home is added to and removed from this one container, so its visibility and
     * child count tell whether anything is showing.
     */
    private val popup get() = activity.findViewById<FrameLayout>(R.id.popupView)
    private val now get() = System.currentTimeMillis()
    /**
     * One day in milliseconds, 86,400,000; timestamps are stored as now minus a number of days to
     * fake how long ago something happened.
     */
    private val day = 24 * 3600_000L

    @Before
    fun clean() {
        // Ads and the win table are cleared before each test, because earlier tests leave both
        // behind.
        AdTestSupport.resetAds()
        wins(0)
    }

    @After
    fun reset() {
        // Passing null removes the override, so later tests see the normal config value again.
        setKeys.forEach { config.setRemoteValueForTest(it, null) }
        wins(0)
    }

    private fun remote(key: String, value: Any) {
        setKeys.add(key)
        config.setRemoteValueForTest(key, value)
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; with 0 it only runs
     * what is already queued.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens Home; the daily-rewards market popup of the first resume is closed with back unless [keepPopup]. */
    private fun launch(keepPopup: Boolean = false): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity = controller.get()
        idle()
        // The first launch requests the notification permission, which shows up as a started
        // activity; clearing it keeps started() aimed at the activity the test's click opens.
        shadowOf(activity).clearNextStartedActivities() // the permission request
        // On the first resume of a day Home opens the daily-rewards popup, which would block later
        // clicks, so it is closed unless the test asks to inspect it.
        if (!keepPopup && popup.visibility == View.VISIBLE) back()
        return activity
    }

    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun click(id: Int) = click(v<View>(id))
    private fun click(view: View) {
        view.performClick()
        // Waiting 600 ms after every click lets the next click through the app's debounce, so two
        // clicks in a row both count.
        idle(600) // past the click debounce
    }

    @Suppress("DEPRECATION")
    private fun back() {
        activity.onBackPressed()
        idle(600)
    }

    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity
    /**
     * Closed means both hidden and emptied; a container that is hidden but still holds a child
     * does not count.
     */
    private fun closed() = popup.visibility != View.VISIBLE && popup.childCount == 0
    /**
     * Polls the feedback_data node up to 100 times, sleeping 20 ms between reads, about two
     * seconds in all, and returns "" if nothing arrives by then. The upload runs off the main
     * thread, so a single read could come too early.
     */
    private fun feedbackStored(): String {
        var found = ""
        for (i in 0 until 100) {
            FirebaseDatabase.getInstance().getReference("feedback_data").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { found = snapshot.getValue()?.toString() ?: "" }
                override fun onCancelled(error: DatabaseError) {}
            })
            // The single-value listener only fires once the main looper runs, so each read needs
            // an idle().
            idle()
            if (found.isNotEmpty()) break
            Thread.sleep(20) // the upload runs on the app's executor
        }
        return found
    }

    private fun resume() {
        // Pausing and resuming again runs Home's resume logic, which is where the popup chain is
        // picked.
        controller.pause().resume()
        idle()
    }

    /**
     * Joins every TextView's text under the popup depth first, each followed by a space, so tests
     * can search for a title without knowing the view ids.
     */
    private fun popupText(view: View = popup): String = when (view) {
        is TextView -> view.text.toString() + " "
        is android.view.ViewGroup -> (0 until view.childCount).joinToString("") { popupText(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * Replaces the whole user_puzzle_data table with count rows, w1 to wN, each holding one win;
     * wins(0) leaves it empty. The helper's database must exist before this is called.
     */
    private fun wins(count: Int) {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        db.delete("user_puzzle_data", null, null)
        for (i in 1..count) db.insert("user_puzzle_data", null, ContentValues().apply {
            put("puzzle_id", "w$i"); put("win_count", 1)
        })
    }

    /**
     * Handed to the popup show methods as their callback; calling it dismisses the shared popup.
     */
    private val dismiss = object : Callback {
        override fun call(vararg params: Any?) = FenveLiaManager.dismissPopupView(popup, true)
    }

    @Test
    fun homeShowsCountersGrantsDailyUndoOnceADayUpToTheCapAndAsksNotifications() {
        PreferenceStore.putInt(app, "PREF_UNDO_POINTS", 3)
        PreferenceStore.putInt(app, "PREF_HINT_POINTS", 4)
        launch()
        // Two launches on the same day must not grant again: the stored reward time is what blocks
        // it.
        assertEquals("5", text(R.id.tvUndoCount)) // 3 + daily 2
        assertEquals("4", text(R.id.tvTubeCount))
        assertTrue(v<FrameLayout>(R.id.bannerAdContainer).childCount > 0)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        val firstOpens = { FirebaseAnalytics.getInstance(app).loggedEvents.count { it.first == "FirstAppOpen" } }
        assertEquals(1, firstOpens())
        assertEquals(View.GONE, v<View>(R.id.tvTab2).visibility) // no saved game

        launch() // same day: no second reward, no second first-open event
        assertEquals("5", text(R.id.tvUndoCount))
        assertEquals(1, firstOpens())

        // Moving the last grant back one day makes the next launch due; with the points already at
        // the cap of 9, no undo is added.
        PreferenceStore.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", now - day)
        PreferenceStore.putInt(app, "PREF_UNDO_POINTS", 9) // max_undo_reward_points
        launch()
        assertEquals("9", text(R.id.tvUndoCount))
        PreferenceStore.putInt(app, "PREF_UNDO_POINTS", 8)
        // The launch above still saved today as the grant time, so this launch, on the same day,
        // adds nothing even though 8 is below the cap.
        launch() // the capped day still counted as granted
        assertEquals("8", text(R.id.tvUndoCount))
    }

    @Test
    fun playOpensTheFirstEasyGameThenDifficultySelectionAndResumeNeedsASavedGame() {
        launch()
        // The play tab must reset the chosen level to EASY for the very first game, whatever was
        // picked before.
        DifficultyLevel.setSelectedLevel(DifficultyLevel.HARD)
        click(R.id.tvTab1)
        assertEquals(PuzzleGamePlayActivity::class.java.name, started()!!.component!!.className)
        assertEquals(DifficultyLevel.EASY, DifficultyLevel.selectedLevel())

        // Once the first-game hint has been shown, play goes to difficulty selection instead of a
        // game.
        PreferenceStore.putBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
        click(R.id.tvTab1)
        assertEquals(DifficultySelectionActivity::class.java.name, started()!!.component!!.className)

        // A saved paused game makes the resume tab visible on the next launch and opens the game
        // with the resume extra set.
        PreferenceStore.savePausedGame(app, PausedGame("p1", ArrayList(), arrayListOf(arrayListOf(1, 1))))
        launch()
        assertEquals(View.VISIBLE, v<View>(R.id.tvTab2).visibility)
        click(R.id.tvTab2)
        val resume = started()!!
        assertEquals(PuzzleGamePlayActivity::class.java.name, resume.component!!.className)
        assertTrue(resume.getBooleanExtra(PuzzleGamePlayActivity.extraResumeGameKey, false))
    }

    @Test
    fun settingsPopupTogglesSoundOpensPrivacyPolicyAndCloses() {
        launch()
        click(R.id.tvTab3)
        assertEquals(View.VISIBLE, popup.visibility)
        val sound = v<ImageView>(R.id.ivSound)
        click(sound)
        assertEquals(SettingStatus.OFF, PuzzleManager.loadSetting(app, SettingType.SOUND))
        // The icon is checked through the resource it was made from, so each toggle must both save
        // the setting and swap the drawable.
        assertEquals(R.drawable.support_off, shadowOf(sound.drawable).createdFromResId)
        click(sound)
        assertEquals(SettingStatus.ON, PuzzleManager.loadSetting(app, SettingType.SOUND))
        assertEquals(R.drawable.support_on, shadowOf(sound.drawable).createdFromResId)

        click(R.id.tvPrivacyPolicy)
        val policy = started()!!
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://www.developer.example/policy.html", policy.dataString)

        click(R.id.btnSettingClose)
        assertTrue(closed())
    }

    @Test
    fun rewardsPopupShowsConfigAmountsCountdownAndWatchAdAddsPoints() {
        remote("home_video_undo_reward_points", 3)
        remote("home_video_hint_reward_points", 2)
        remote("daily_undo_reward_points", 4)
        launch()
        // The daily grant now comes from the remote value, 0 + 4 = 4 undo points.
        assertEquals("4", text(R.id.tvUndoCount))
        // 1 h 2 min 3.5 s left until the next daily reward
        PreferenceStore.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", now - day + 3_723_500)
        // Opening the rewards popup reads the remote amounts and the time left until the next
        // daily grant.
        click(R.id.clDiamondAndCoins)
        assertEquals("Watch this ad to receive 3 undo and 2 tube ", text(R.id.tvWatchAdMessage))
        assertEquals("+ 3 Undo\n+ 2 Tube", text(R.id.tvWatchAdRewards))
        assertEquals("+ 4 Undo", text(R.id.tvDailyReward))
        // The next grant is due at stored time plus one day, that is now + 3,723,500 ms; the timer
        // drops the half second and shows 01:02:03, then 01:02:02 after one more second.
        assertEquals("01:02:03", text(R.id.tvRewardTimer))
        idle(1000)
        assertEquals("01:02:02", text(R.id.tvRewardTimer))

        click(R.id.ivRewardsClose)
        assertTrue(closed())
        // a clock behind the stored time shows whole days
        PreferenceStore.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", now + 30 * 3600_000L)
        click(R.id.clDiamondAndCoins)
        assertEquals("2 days", text(R.id.tvRewardTimer))

        // The watched ad adds the remote amounts: undo 4 + 3 = 7 and tubes 0 + 2 = 2, both on
        // screen and in the stored points.
        click(R.id.tvWatchAdCTA)
        idle(600)
        assertEquals("7", text(R.id.tvUndoCount))
        assertEquals("2", text(R.id.tvTubeCount))
        assertEquals(7, PuzzleManager.getUndoPoints(app))
        assertEquals(1, AdStandIn.showCount)

        click(R.id.clDiamondAndCoins)
        click(R.id.tvRemoveAdsCTA)
        // The remove-ads button swaps the rewards popup for the store view in the same container.
        assertTrue(popup.getChildAt(0) is IAMView)
    }

    @Test
    fun shopOpensTheUnpaidStorePopupAndBackClosesIt() {
        launch()
        assertEquals(View.VISIBLE, v<View>(R.id.ivShop).visibility)
        click(R.id.ivShop)
        assertEquals(View.VISIBLE, popup.visibility)
        assertTrue(popup.getChildAt(0) is IAMView)
        back()
        assertTrue(closed())
        // Back closes the store popup and stops there, so the activity stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shareSendsTheShareTextAndMoreGamesOpensTheDeveloperPage() {
        launch()
        click(R.id.ivShare)
        val share = started()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(app.getString(R.string.app_share_text), share.getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.tvTab4)
        val dev = started()!!
        assertEquals(Intent.ACTION_VIEW, dev.action)
        assertTrue(dev.dataString!!.contains("/store/apps/dev?id="))
    }

    @Test
    fun ratePopupRatesAndTakesFeedbackIntoTheDatabase() {
        launch()
        click(R.id.ivRateUs)
        click(R.id.tvFeedbackUsCTA)
        assertEquals(View.VISIBLE, v<View>(R.id.feedbackLayout).visibility)
        // Sending empty feedback only shows a toast and leaves the popup open.
        click(R.id.tvFeedbackCTA)
        assertEquals(app.getString(R.string.enter_a_feedback), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, popup.visibility)
        v<EditText>(R.id.etFeedback).setText("More levels please")
        click(R.id.tvFeedbackCTA)
        assertTrue(closed())
        assertTrue(PreferenceStore.getBoolean(app, "PREF_FEEDBACK_GIVEN"))
        // The stored feedback is read back from the database, so this checks the upload and not
        // just the popup closing.
        assertTrue(feedbackStored().contains("More levels please"))

        click(R.id.ivRateUs)
        click(R.id.tvRateUsCTA)
        assertTrue(closed())
        assertTrue(PreferenceStore.getBoolean(app, "PREF_RATE_GIVEN"))
        // Rating saves the flag and opens the store page for this app's own package.
        assertTrue(started()!!.dataString!!.contains("id=" + app.packageName))

        click(R.id.ivRateUs)
        click(R.id.tvAskMeLaterCTA)
        assertTrue(closed())
        click(R.id.ivRateUs)
        click(R.id.ivRateClose)
        assertTrue(closed())
    }

    @Test
    fun resumeShowsOnePopupAtATimeInPriorityOrder() {
        launch(keepPopup = true)
        // Only one popup opens per resume, so the daily-rewards popup stands alone here.
        assertTrue(popupText().contains("Daily Rewards")) // first resume, network up: no ad popup
        back()
        assertTrue(closed())
        // Two play days and a first open 16 minutes ago make both the remove-ads and the rate
        // popup due at the next resume.
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        PreferenceStore.putLong(app, "PREF_FIRST_APP_OPEN_TIME", now - 16 * 60_000L)
        resume()
        assertTrue(popupText().contains("Remove Ads")) // before rate, which is due too
        back()
        resume()
        assertNotNull(popup.findViewById(R.id.ratePromptLayout)) // remove-ads waits 2 days now
        click(R.id.tvAskMeLaterCTA)
        assertTrue(closed())
        resume()
        assertTrue(closed()) // nothing else due

        // With no active network, the first resume of a new Home shows the popup closed through
        // tvNoNetworkClose instead of daily rewards.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch(keepPopup = true) // offline, first resume of a new Home: the ad popup
        click(R.id.tvNoNetworkClose)
        assertTrue(closed())
    }

    @Test
    fun ratePopupNeedsWinsOrPlayDaysAndWaitsTwoDaysThenSevenOnceRated() {
        launch()
        // Shows the rate popup if its rules allow it, then clears the container at once so the
        // next call starts empty; the result is whether it showed.
        val show = { FenveLiaManager.showRatePopup(activity, popup, dismiss).also { FenveLiaManager.dismissPopupView(popup, false) } }
        val shownDaysAgo = { d: Int -> PreferenceStore.putLong(app, "PREF_RATE_POPUP_SHOW_TIME", now - d * day) }
        remote("rate_popup_puzzle_wins", 2)
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 1)
        // With the threshold at 2, two wins are not enough while three are, and one play day does
        // not qualify on its own.
        wins(2)
        assertFalse(show())
        wins(3)
        assertTrue(show())
        wins(0)
        // Two play days qualify without wins, so the false results below come only from timing:
        // after a showing it waits more than two days.
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        assertFalse(show()) // just shown
        shownDaysAgo(2)
        assertFalse(show())
        shownDaysAgo(3)
        assertTrue(show())
        // Each showing is counted; the two successful calls make 2.
        assertEquals(2, PreferenceStore.getInt(app, "PREF_RATE_POPUP_DISPLAY_COUNT"))
        // After rating the gap grows to more than seven days, and a stored already-rated flag
        // stops the popup for good.
        PreferenceStore.putBoolean(app, "PREF_RATE_GIVEN", true)
        shownDaysAgo(7)
        assertFalse(show())
        shownDaysAgo(8)
        assertTrue(show())
        PreferenceStore.putBoolean(app, "PREF_ALREADY_RATED", true)
        shownDaysAgo(30)
        assertFalse(show())
    }

    @Test
    fun removeAdsPopupWaitsFifteenMinutesAfterFirstOpenThenTwoDaysBetween() {
        launch()
        // The activity is passed twice, as the context and as the host the popup reports to; the
        // string is only a source label here.
        val show = { InAppMarketManager.showRemoveAdsPopupIfDue(activity, popup, activity, "Test") }
        val shownDaysAgo = { d: Int -> PreferenceStore.putLong(app, "PREF_REMOVE_ADS_POPUP_SHOW_TIME", now - d * day) }
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        // Fourteen minutes after first open is too early and sixteen is enough, so the limit lies
        // between them.
        PreferenceStore.putLong(app, "PREF_FIRST_APP_OPEN_TIME", now - 14 * 60_000L)
        assertFalse(show())
        PreferenceStore.putLong(app, "PREF_FIRST_APP_OPEN_TIME", now - 16 * 60_000L)
        assertTrue(show())
        assertTrue(popup.getChildAt(0) is IAMView)
        // Showing again at once fails, and a showing two days back is still too recent; three days
        // is enough.
        assertFalse(show())
        shownDaysAgo(2)
        assertFalse(show())
        shownDaysAgo(3)
        PreferenceStore.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 1)
        assertFalse(show()) // neither 2 play days nor rate_popup_puzzle_wins (3) wins
        wins(3)
        assertTrue(show())
        shownDaysAgo(3)
        // Once remove-ads is bought the popup never shows, however long ago it last did.
        SelriVioIAMSDK.getInstance()!!.isRemoveAdsPurchased = true
        assertFalse(show())
    }

    @Test
    fun moreGamesRotatesThroughCachedUninstalledGamesWithSixMinuteGaps() {
        // Three remote games in the order 1, 2, 3; only game 1 has a titleV2, which the popup
        // prefers.
        remote("more_games", """{"1":{"url":"https://x/a.png","packageName":"com.one.game","title":"One","titleV2":"One V2"},""" +
            """"2":{"url":"https://x/b.png","packageName":"com.two.game","title":"Two"},""" +
            """"3":{"url":"https://x/c.png","packageName":"com.three.game","title":"Three"}}""")
        remote("more_games_order", "[1,2,3]")
        launch()
        // An icon counts as cached when a file named images_ plus the URL without slashes exists
        // in filesDir; games 1 and 3 get one, game 2 does not.
        for (url in listOf("https://x/a.png", "https://x/c.png")) File(app.filesDir, "images_" + url.replace("/", "")).writeBytes(byteArrayOf(1))
        // Making game 3 resolve as a launcher app marks it installed, so it is skipped too.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.three.game"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.three.game"; name = "Main" } })
        val show = { FenveLiaManager.showMoreGamesPopup(activity, popup, dismiss) }
        // The popup needs 4.8 minutes since first open: 4 minutes fails and 5 succeeds.
        PreferenceStore.putLong(app, "PREF_FIRST_APP_OPEN_TIME", now - 4 * 60_000L)
        assertFalse(show()) // under 4.8 minutes after first open
        PreferenceStore.putLong(app, "PREF_FIRST_APP_OPEN_TIME", now - 5 * 60_000L)
        assertTrue(show())
        assertEquals("One V2", text(R.id.tvMoreGamesTitle))
        assertFalse(show()) // six-minute gap
        // Seven minutes ago clears the six-minute gap, so the false below comes from finding no
        // game to show.
        PreferenceStore.putLong(app, "MORE_GAMES_POPUP_SHOWN_TIME", now - 7 * 60_000L)
        assertFalse(show()) // game 2 has no cached icon, game 3 is installed; the scan stops at the list's end
        assertEquals(2, PreferenceStore.getInt(app, "MORE_GAMES_LAST_INDEX"))
        // The scan that failed stored index 2, so this call starts again at the first game and
        // shows game 1.
        assertTrue(show()) // wraps to the first game
        assertEquals("One V2", text(R.id.tvMoreGamesTitle))
        click(R.id.tvMoreGamesCTA)
        assertTrue(closed())
        // The CTA closes the popup and opens the store page for the shown game's package.
        assertTrue(started()!!.dataString!!.contains("id=com.one.game"))
    }

    @Test
    fun forcedUpdatePopupTakesThePlaceOfPlayAndSettings() {
        // With a 20 in the minimum version map, play opens the update popup instead of a game.
        remote("min_supported_app_version_map", """{"2":20}""")
        launch()
        click(R.id.tvTab1)
        assertNull(started())
        assertNotNull(popup.findViewById(R.id.clAppUpdateRoot))
        click(R.id.ivAppUpdateClose)
        assertTrue(closed())
        click(R.id.tvTab3)
        // While that map is set, settings also gets the update popup and no settings popup.
        assertNull(popup.findViewById(R.id.clSettingsPopupRoot))
        click(R.id.tvAppUpdateCTA)
        assertTrue(closed())
        assertTrue(started()!!.dataString!!.contains("id=" + app.packageName))
        remote("min_supported_app_version_map", """{"1":20,"2":19}""")
        click(R.id.tvTab1)
        assertNotNull(popup.findViewById(R.id.clAppUpdateRoot))
        // With every entry at 19, play starts its activity again.
        remote("min_supported_app_version_map", """{"1":19,"2":19}""")
        click(R.id.tvTab1)
        assertNotNull(started())
        // Sections are numbered 1 to 5 in order
        assertEquals(AppUpdateSection.PLAY_WITH_FRIENDS, AppUpdateSection.valueOf(3))
    }

    @Test
    fun backTwiceExitsAndATapInBetweenDisarmsIt() {
        launch()
        back()
        assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        // The first back only arms the exit and shows a toast; the activity stays open.
        assertFalse(activity.isFinishing)
        // Any tap in between disarms it, so the next back arms again and only the one after that
        // finishes.
        click(R.id.ivShare)
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
