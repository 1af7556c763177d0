/*
 * Checks small shared helpers one behaviour at a time under Robolectric: ViewModel lookup and its
 * keys, the closeable store, the exception suppressors, calendar day counts, two custom progress
 * views, store links, geometry and a database model. Drawing is checked through Robolectric's
 * legacy canvas shadow, which records every circle and text drawn, and animation by advancing the
 * main looper clock. Tests that change global state, such as the default time zone or a database
 * node, put it back before they end.
 */
package lib

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Canvas
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.puzzle.images.PuzzleImagePaths
import app.storage.CalendarUtils
import app.storage.GeometryUtils
import app.storage.StoreLauncher
import app.viewmodel.creation.CreationExtras
import app.viewmodel.creation.ViewModelLookup
import app.viewmodel.store.CloseableStore
import app.viewmodel.store.keyOf
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.model.FPoint
import com.selrivio.water.sort.puzzle.model.UserPurchase
import com.selrivio.water.sort.puzzle.view.utils.DotsProgressBar
import com.selrivio.water.sort.puzzle.view.utils.TextProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import platform.BaseSuppressor
import platform.sdk.AndroidSuppressor
import java.io.IOException
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** The shared helpers do what their names and comments say. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context get() = RuntimeEnvironment.getApplication()

    class CounterModel : ViewModel()
    class OtherModel : ViewModel()

    @Test
    fun viewModelIsCreatedOncePerKeyAndReused() {
        var created = 0
        // The factory counts calls, so the test can tell a cached model from a new one.
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                created++
                return modelClass.getDeclaredConstructor().newInstance()
            }
        }
        val lookup = ViewModelLookup(ViewModelStore(), factory, CreationExtras.EMPTY)
        val first = lookup.getViewModel(CounterModel::class)
        assertSame(first, lookup.getViewModel(CounterModel::class))
        assertEquals(1, created)
        val keyed = lookup.getViewModel(CounterModel::class, "second")
        assertNotSame(first, keyed)
        assertSame(keyed, lookup.getViewModel(CounterModel::class, "second"))
        assertEquals(2, created)
        // Another class under a used key replaces the stored model
        lookup.getViewModel(OtherModel::class, "second")
        assertNotSame(keyed, lookup.getViewModel(CounterModel::class, "second"))
        // The OtherModel call creates one (3) and replaces the model under "second"; asking for
        // CounterModel there builds it again (4).
        assertEquals(4, created)

        // The key uses the dotted qualified name, with no $ before the nested class.
        assertEquals("lib.HelpersTest.CounterModel", CounterModel::class.keyOf())
        // An anonymous class has no such name, so it has no key, and asking for it without a key
        // throws.
        assertNull(object : ViewModel() {}::class.keyOf())
        assertThrows(IllegalArgumentException::class.java) { lookup.getViewModel(object : ViewModel() {}::class) }
    }

    @Test
    fun closeablesCloseAsTheirCommentsSay() {
        val closed = mutableListOf<String>()
        fun closeable(name: String) = AutoCloseable { closed += name }
        val store = CloseableStore()
        store.addCloseable("a", closeable("a1"))
        store.addCloseable("a", closeable("a2"))
        // A second closeable under key "a" closes the first one, a1, at once and keeps a2.
        assertEquals(listOf("a1"), closed)
        store.addCloseable("b", closeable("b"))
        store.clear()
        // clear() closes every stored closeable, in the order they were added.
        assertEquals(listOf("a1", "a2", "b"), closed)
        // The entries are still there after clear(), but a second clear() closes nothing again.
        assertNotNull(store.getCloseable("a"))
        store.clear()
        assertEquals(3, closed.size)
        // Once cleared, the store closes a new closeable straight away and does not keep it.
        store.addCloseable("c", closeable("c"))
        assertEquals("c", closed.last())
        assertNull(store.getCloseable("c"))

        val failing = CloseableStore()
        failing.addCloseable("x") { throw IOException("close failed") }
        // A failing close surfaces as a RuntimeException that wraps the original IOException.
        assertTrue(assertThrows(RuntimeException::class.java) { failing.clear() }.cause is IOException)
    }

    @Test
    fun suppressorsAddTheSuppressedException() {
        val extra = IOException()
        val direct = IllegalStateException()
        object : AndroidSuppressor() {}.addSuppressed(direct, extra)
        // Both suppressor kinds must leave exactly the one added exception in the target's
        // suppressed list.
        assertArrayEquals(arrayOf<Throwable>(extra), direct.suppressed)
        val reflective = IllegalStateException()
        object : BaseSuppressor() {}.addSuppressed(reflective, extra)
        assertArrayEquals(arrayOf<Throwable>(extra), reflective.suppressed)
    }

    @Test
    fun dayCountsAreRightAcrossMidnightAndDaylightSaving() {
        // The default time zone is global to the JVM, so it is saved and restored in finally.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            fun at(day: Int, hour: Int, minute: Int) =
                Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, day, hour, minute) }
            val late = at(28, 23, 59)
            // Counting goes by calendar dates, not 24-hour spans: 23:59 to 00:01 on the same date
            // is 0 days, and to 00:01 on the next date is 1.
            assertEquals(0L, CalendarUtils.daysBetween(late, at(28, 0, 1)))
            assertEquals(1L, CalendarUtils.daysBetween(late, at(29, 0, 1)))
            // 29 March 2026 is 23 hours long in Berlin
            assertEquals(2L, CalendarUtils.daysBetween(late, at(30, 12, 0)))
            // daysBetween must not move the calendar it is given.
            assertEquals(59, late.get(Calendar.MINUTE))
            val today = CalendarUtils.calendarFromMillis(CalendarUtils.getTodayMillis())
            // getTodayMillis is the start of the current day, so hour, minute and millisecond are
            // all zero.
            assertEquals(0, today.get(Calendar.HOUR_OF_DAY) + today.get(Calendar.MINUTE) + today.get(Calendar.MILLISECOND))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when none is
     * found.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun laidOut(layout: Int): View = LayoutInflater.from(context).inflate(layout, null).apply {
        // Exact 600 by 800 measure specs give the views a real size, so positions drawn from width
        // are checkable.
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 800)
    }

    @Test
    fun dotsProgressBarDrawsCentredDotsWithABouncingHighlight() {
        val dots = find(laidOut(R.layout.layout_appopen_ad_loader), DotsProgressBar::class.java)!!
        fun drawnActive(): Int {
            val canvas = Canvas()
            dots.draw(canvas)
            val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
            // Each draw paints three circles, and the middle one is centred on the view's width to
            // within half a pixel.
            assertEquals(3, shadow.circlePaintHistoryCount)
            val middle = shadow.getDrawnCircle(1)
            assertEquals(dots.width / 2f, middle.centerX, 0.5f)
            // The highlighted dot is the one whose paint differs from the shared inactive colour;
            // exactly one must differ.
            return (0 until 3).single { shadow.getDrawnCircle(it).paint.color != 0x33000000 }
        }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val seen = mutableListOf(drawnActive())
        repeat(4) {
            // Every 320 ms the highlight moves one dot and turns back at the ends, giving 0, 1, 2,
            // 1, 0.
            looper.idleFor(Duration.ofMillis(320))
            seen += drawnActive()
        }
        assertEquals(listOf(0, 1, 2, 1, 0), seen)

        // Taken off its screen it stops; put back, it starts again from the first dot
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = dots.rootView
        screen.setContentView(root)
        looper.idle()
        (root.parent as ViewGroup).removeView(root)
        // Detached, the animation does not advance: after 640 ms the highlight is still on dot 0.
        looper.idleFor(Duration.ofMillis(640))
        assertEquals(0, drawnActive())
        screen.setContentView(root)
        looper.idleFor(Duration.ofMillis(640))
        assertTrue(drawnActive() > 0)
    }

    @Test
    fun textProgressBarDrawsItsLabel() {
        val bar = laidOut(R.layout.activity_launcher).findViewById<TextProgressBar>(R.id.progressBar)!!
        val canvas = Canvas()
        bar.draw(canvas)
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // The label is the last text drawn; it starts as the loading string and follows setText.
        assertEquals(context.getString(R.string.loading), shadow.getDrawnTextEvent(shadow.textHistoryCount - 1).text)
        bar.setText("50%")
        bar.draw(canvas)
        assertEquals("50%", shadow.getDrawnTextEvent(shadow.textHistoryCount - 1).text)
    }

    @Test
    fun storeLinkOpensInThePlayStoreElseInAnyApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StoreLauncher.openPlayStore(activity, "com.example.game")
        val store = shadowOf(activity).nextStartedActivity
        // The first try targets the Play Store app with the package id and a fixed referrer in the
        // link.
        assertEquals("com.android.vending", store.`package`)
        assertEquals("com.example.game", store.data!!.getQueryParameter("id"))
        assertEquals("utm_source=watersort&utm_medium=popup&utm_campaign=moregames", store.data!!.getQueryParameter("referrer"))

        // No Play Store app: the same link goes to any app that opens it
        shadowOf(context).checkActivities(true)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, store.data), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        StoreLauncher.openPlayStore(activity, "com.example.game")
        val fallback = shadowOf(activity).nextStartedActivity
        assertNull(fallback.`package`)
        assertEquals(store.data, fallback.data)

        // Installed means the package manager knows the package; only the test app's own package
        // does here.
        assertTrue(StoreLauncher.isAppInstalled(context, context.packageName))
        assertFalse(StoreLauncher.isAppInstalled(context, "com.example.game"))
    }

    @Test
    fun geometryFollowsItsWorkedExamples() {
        val origin = FPoint(0f, 0f)
        // A 3-4-5 triangle: the distance from the origin to (3, 4) is 5.
        assertEquals(5f, GeometryUtils.distance(origin, FPoint(3f, 4f)), 1e-4f)
        val moved = GeometryUtils.offsetPoint(origin, 2.0, 0.5, 10f)
        assertEquals(5f, moved.x, 1e-4f)
        assertEquals(10f, moved.y, 1e-4f)
        // Right angle at A, |AC| = 1, |BC| = 2
        assertEquals(30.0, GeometryUtils.computeAngle(origin, FPoint(Math.sqrt(3.0).toFloat(), 0f), FPoint(0f, 1f)), 1e-3)
        // A tangent of 1 means 45 degrees, whose cosine is the square root of 0.5.
        assertEquals(Math.sqrt(0.5), GeometryUtils.cosineFromTangent(1.0), 1e-9)
        assertEquals(10f, GeometryUtils.lawOfSinesSide(origin, FPoint(10f, 0f), 45f), 1e-3f)
        assertEquals("puzzle_images/MEDIUM/", PuzzleImagePaths.pathFor("MEDIUM"))
    }

    @Test
    fun userPurchaseMapsFromTheDatabase() {
        val reference = FirebaseDatabase.getInstance().getReference("lib_test_purchase")
        // A test-only node is written, read once and deleted before the assertions, so a failure
        // leaves nothing behind.
        reference.setValue(mapOf("skuId" to "remove_ads", "purchaseTime" to 5L, "isAcknowledged" to true))
        var purchase: UserPurchase? = null
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { purchase = snapshot.getValue(UserPurchase::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        // The single-value listener is only called once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        reference.setValue(null)
        assertEquals("remove_ads", purchase!!.skuId)
        assertEquals(5L, purchase!!.purchaseTime)
        // orderId was never written, so it keeps the model's default of "".
        assertEquals("", purchase!!.orderId)
    }
}
