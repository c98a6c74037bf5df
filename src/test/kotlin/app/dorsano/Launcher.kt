package app.dorsano

import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.activities.IntroCompareActivity
import app.dorsano.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app as its host would and writes a PNG of each screen it reaches.
 *   mvn -q test -Dtest=Launcher [-Dphotos.dir=/a/folder/of/photos]   (PNGs go to target/screens)
 * Without photos.dir it makes a folder with a few generated photos in two subfolders.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    private val out = File(System.getProperty("screens.dir", "target/screens"))

    private fun shot(name: String, activity: android.app.Activity) {
        val file = File(out, "$name.png")
        screenshot(file, activity.window.decorView)
        println("screen: ${file.absolutePath}")
    }

    @Test
    fun run() {
        val photos = System.getProperty("photos.dir")?.let { File(it) }
            ?: photoFolder("Camera" to 3, "Holidays" to 2)
        installDevice(photos)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shot("1-splash", splash)
        idleUntil("billing") { splash.isFinishing }

        val intro = follow(splash, IntroCompareActivity::class.java)
        shot("2-intro", intro)
        intro.findViewById<android.view.View>(R.id.skip).performClick()

        val main = follow(intro, ChooseBestPhotoActivity::class.java)
        val strip = main.findViewById<RecyclerView>(R.id.photosRecycler)
        idleUntil("folder strip") { (strip.adapter?.itemCount ?: 0) > 0 }
        idleUntil("folder covers") {
            strip.childCount > 0 && (0 until strip.childCount).all {
                strip.getChildAt(it).findViewById<android.widget.ImageView>(R.id.imageView).drawable != null
            }
        }
        shot("3-main", main)
    }
}
