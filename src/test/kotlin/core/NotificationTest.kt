/*
 * Checks how a notification_id extra on an opened screen turns into analytics events. It also
 * follows the CHASE_BACK push type from JSON extras, through its play-date check, to the intent
 * stack it builds. eventsOpeningWith snapshots the events FirebaseAnalytics has already recorded,
 * so only those logged by one activity creation are compared, as (name, source) pairs. The
 * CHASE_BACK test shares state with the Application: startup recorded today as the last play date,
 * and the test overwrites that preference to move it back.
 */
package core

import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrivio.water.sort.puzzle.model.ChaseBackPushNotificationData
import com.selrivio.water.sort.puzzle.model.FirebasePushNotificationType
import com.selrivio.water.sort.puzzle.view.activity.DifficultySelectionActivity
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceStore
import java.util.Calendar

/** Screens opened from a notification or deep link log it; CHASE_BACK extras, check and task stack. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** (event name, source) of everything logged while a screen opens with [extra] as notification_id. */
    private fun eventsOpeningWith(extra: Any): List<Pair<String, String?>> {
        val intent = Intent(app, DifficultySelectionActivity::class.java)
        // Ints are stored as int extras and everything else as strings; these are the two forms
        // the tests below compare.
        if (extra is Int) intent.putExtra("notification_id", extra) else intent.putExtra("notification_id", extra.toString())
        val events = FirebaseAnalytics.getInstance(app).loggedEvents
        // Logged events accumulate across opens. The size before creation marks where this open's
        // events start, and drop removes the earlier ones.
        val before = events.size
        Robolectric.buildActivity(DifficultySelectionActivity::class.java, intent).create()
        // The source is null when an event has no bundle or no source entry, so such events still
        // appear in the list.
        return events.drop(before).map { it.first to it.second?.getString("source") }
    }

    @Test
    fun openingFromNotificationOrDeepLinkIsLogged() {
        assertTrue("PushNotificationClicked" to "PushNotificationClicked_CB" in eventsOpeningWith(1))
        // Id 42 maps to no push type. It is expected under both the generic name and an
        // id-suffixed name, each with the suffixed source, and never as a push click.
        val unknown = eventsOpeningWith(42)
        assertTrue("NotificationClicked_42" to "NotificationClicked_42" in unknown)
        assertTrue("NotificationClicked" to "NotificationClicked_42" in unknown)
        assertFalse(unknown.any { it.first == "PushNotificationClicked" })
        // A deep link carries a non-int id (or -1)
        assertEquals(2, eventsOpeningWith("open").count { it.first == "deeplinkClicked" })
        assertEquals(2, eventsOpeningWith(-1).count { it.first == "deeplinkClicked" })
    }

    @Test
    fun chaseBackParsesChecksAndBuildsStackToHome() {
        val type = FirebasePushNotificationType.valueOf(1)!!
        assertEquals(FirebasePushNotificationType.CHASE_BACK, type)
        // valueOf returns null rather than throwing when an id has no type, as with 7.
        assertNull(FirebasePushNotificationType.valueOf(7))

        // A cutOffTime of 86400 parses into the data class and counts as validation data; a zero
        // cutOffTime does not, as the last test shows.
        val extras = type.buildExtraData("{\"cutOffTime\":86400}")
        assertEquals(ChaseBackPushNotificationData(86400), extras)
        assertTrue(type.isValidationDataAvailable(extras))

        // Played today (Application.onCreate recorded it): not chased back; last played 3 days ago: chased back
        assertFalse(type.isValidNotification(extras!!))
        // Moving the last play date three calendar days back turns the same extras into a valid
        // notification.
        val threeDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }.timeInMillis
        PreferenceStore.putLong(app, "PREF_USER_LAST_PLAY_DATE", threeDaysAgo)
        assertTrue(type.isValidNotification(extras))

        // The stack holds Home alone, carrying the type's id 1, with CLEAR_TOP so an existing Home
        // has the activities above it cleared rather than a second copy stacked.
        val intents = type.intent(extras).intents
        assertEquals(1, intents.size)
        assertEquals(HomeActivity::class.java.name, intents[0].component!!.className)
        assertEquals(1, intents[0].getIntExtra("notification_id", -1))
        assertTrue(intents[0].flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun invalidChaseBackExtrasGiveNoData() {
        val type = FirebasePushNotificationType.CHASE_BACK
        // Null, empty, non-JSON, a JSON array and a non-numeric cutOffTime must all give null. The
        // json value is also the assertion message, so a failure names its input.
        for (json in listOf(null, "", "not json", "[1,2]", "{\"cutOffTime\":\"soon\"}")) {
            assertNull(json, type.buildExtraData(json))
        }
        assertFalse(type.isValidationDataAvailable(null))
        assertFalse(type.isValidationDataAvailable(type.buildExtraData("{\"cutOffTime\":0}")))
    }
}
