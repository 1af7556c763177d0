/*
 * Drives one server-time fetch through the market SDK singleton and checks every place the result
 * lands: the callback, the preference pref_server_time and the server_time node of
 * FirebaseDatabase. The answer and the database read both come back through the main looper, so
 * each group of checks waits for an idle of that looper.
 */
package lib

import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.inappmarket.data.entity.IAMServerTimeCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore

/** The market SDK's fetchServerTime goes through InAppMarketManager to server_time. */
@RunWith(RobolectricTestRunner::class)
class ServerTimeTest {

    @Test
    fun fetchServerTimeWritesReadsBackSavesAndAnswers() {
        // Taken before the call so that a time stamped during the fetch must fall within
        // before..after.
        val before = System.currentTimeMillis()
        var answered: Long? = null
        var failed = false
        // The application set the SDK up with InAppMarketManager's client callback
        SelriVioIAMSDK.getInstance()!!.fetchServerTime(object : IAMServerTimeCallback {
            override fun onSuccess(serverTime: Long) { answered = serverTime }
            override fun onFail() { failed = true }
        })
        // Callbacks posted to the main looper, as Query posts its listeners, run only when the
        // looper is idled; without this idle, answered would still be null.
        shadowOf(Looper.getMainLooper()).idle()
        val after = System.currentTimeMillis()

        assertTrue(!failed)
        assertNotNull(answered)
        assertTrue(answered!! in before..after)
        assertEquals(answered, PreferenceStore.getLong(RuntimeEnvironment.getApplication(), "pref_server_time"))

        var stored: Any? = null
        FirebaseDatabase.getInstance().getReference("server_time")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { stored = snapshot.getValue() }
                override fun onCancelled(error: DatabaseError) {}
            })
        shadowOf(Looper.getMainLooper()).idle()
        // assertEquals compares boxed values, so this passes only if stored is a Long; the
        // database tree keeps whole numbers as Long, never as Int.
        assertEquals(answered, stored)
    }
}
