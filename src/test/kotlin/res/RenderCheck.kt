package res

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.app.Activity
import android.content.Intent
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.view.activity.DifficultySelectionActivity
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import com.selrivio.water.sort.puzzle.view.activity.LauncherActivity
import com.selrivio.water.sort.puzzle.view.activity.PuzzleGamePlayActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RenderCheck {
    private fun save(a: Activity, name: String) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        FileOutputStream(File("/tmp/res_tools/$name.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun seed() {
        val colors = listOf(
            listOf(0, 1, 2, 3), listOf(4, 5, 6, 7), listOf(8, 9, 10, 11), listOf(12, 13, 14, 15),
            listOf(16, 17, 18, 19), listOf(0, 50, 51, 1), listOf(2, 3, -1, -1), listOf(-1, -1, -1, -1)
        )
        val list = (1..30).map { n ->
            Puzzle().apply {
                id = "p$n"; creationTime = n.toLong(); lastModificationTime = n.toLong()
                difficultyLevelId = 2; statusId = 2; isPuzzleUnlocked = n <= 5
                data = ArrayList(colors.map { ArrayList(it) })
            }
        }
        PuzzleDao.insertPuzzles(list)
    }

    @Test
    fun render() {
        val l = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        save(l.get(), "launcher")
        seed()
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        save(h.get(), "home")
        val d = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        save(d.get(), "difficulty")
        val i = Intent().putExtra(PuzzleGamePlayActivity.extraPuzzleIdKey, "p1")
        val g = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, i).setup()
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        save(g.get(), "game")
    }
}
