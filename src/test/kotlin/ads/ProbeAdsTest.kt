package ads

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdStandIn
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProbeAdsTest {
    @Test
    fun probe() {
        AdTestSupport.resetAds()
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        println("PROBE loads=" + AdStandIn.loadCount + " state=" + ProcessLifecycleOwner.get().lifecycle.currentState)
        c.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        println("PROBE after stop state=" + ProcessLifecycleOwner.get().lifecycle.currentState)
        c.start()
        println("PROBE after start state=" + ProcessLifecycleOwner.get().lifecycle.currentState + " shows=" + AdStandIn.showCount)
        SelriVioApplication.instance.onMoveToForeground()
        println("PROBE direct shows=" + AdStandIn.showCount + " vis=" + c.get().isAdVisible())
    }
}
