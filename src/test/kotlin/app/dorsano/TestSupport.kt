package app.dorsano

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.fragments.CompareFragment
import app.dorsano.fragments.FinishComparisonFragment
import app.dorsano.fragments.FolderFragment
import app.dorsano.fragments.OpenGlCompareFragment
import android.view.MotionEvent
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.room.ImagesDatabase
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import devicestub.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/** Runs the main looper until [done] is true (Room, Glide and Rx io run on real threads). */
fun idleUntil(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }
    ShadowLooper.idleMainLooper()
}

/**
 * Lets [ms] pass, as a person would before the next tap: on the main looper's clock and, for the
 * app's own threads (animations posted from a worker), in real time too.
 */
fun settle(ms: Long = 300) {
    repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(16)
    }
    ShadowLooper.idleMainLooper()
}

/** A real PNG written with plain Java, [rgb] over a checker pattern. */
fun writeTestPng(file: File, rgb: Int = 0xE91E63, w: Int = 64, h: Int = 48): File {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) rgb else 0x3F51B5)
    file.parentFile.mkdirs()
    ImageIO.write(img, "png", file)
    return file
}

/** Fills a new folder with photos: [folders] maps a subfolder name to its number of photos. */
fun photoFolder(vararg folders: Pair<String, Int>): File {
    val root = Files.createTempDirectory("photos").toFile()
    var color = 0x4CAF50
    folders.forEach { (name, count) ->
        repeat(count) { writeTestPng(File(root, "$name/photo$it.png"), color); color += 0x202010 }
    }
    return root
}

/** Creates the content providers the manifest declares, as the system does when the app starts. */
fun startManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    FirebaseApp.clearInstancesForTest()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}

/**
 * Does the host's part, as the start does: the manifest's providers, the device's media store
 * over [photos], the document store over a copy of the shipped documents, and granted storage.
 */
fun installDevice(photos: File, grant: Boolean = true) {
    startManifestProviders()
    // A new app process starts without the previous test's open database.
    ImagesDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    System.setProperty("media.dir", photos.absolutePath)
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    val firestore = Files.createTempDirectory("firestore").toFile()
    File("stubs/firestore").copyRecursively(firestore)
    System.setProperty("firestore.dir", firestore.absolutePath)
    if (grant) shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

/** The activity [from] started last, built and brought to the resumed state. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == type.name) { "expected ${type.name}, got $intent" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Draws [views] on one bitmap and writes a PNG. */
fun screenshot(file: File, vararg views: View) {
    val root = views.first()
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    views.forEach { it.draw(canvas) }
    file.parentFile.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Opens the main screen directly, the intro already seen, and waits for the folder strip. */
fun openMain(): ChooseBestPhotoActivity {
    SharedPreferencesRepository(RuntimeEnvironment.getApplication()).setPhotoCompareFirstStart(true)
    mainController = Robolectric.buildActivity(ChooseBestPhotoActivity::class.java).setup()
    settle()
    return mainController.get()
}

/** Drives the main screen's lifecycle: a pause without a stop, a rotation (recreate). */
lateinit var mainController: ActivityController<ChooseBestPhotoActivity>

/** The main screen comes back to the front after another app (a chooser, a viewer) covered it. */
fun returnToMain() {
    mainController.pause().stop().restart().start().resume()
    settle()
}

val ChooseBestPhotoActivity.navController get() = (supportFragmentManager.fragments[0] as NavHostFragment).navController

/** The fragment on top of the main screen's navigation stack. */
val ChooseBestPhotoActivity.current: Fragment
    get() = (supportFragmentManager.fragments[0] as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

/** The rows of [recycler] once it holds at least [count] of them. */
fun rows(recycler: RecyclerView, count: Int = 1): List<View> {
    idleUntil("rows") { recycler.childCount >= count }
    return (0 until recycler.childCount).map { recycler.getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Opens the folder [name] from the main screen's strip and waits for its grid. */
fun openFolder(name: String): ChooseBestPhotoActivity {
    val main = openMain()
    val strip = main.findViewById<RecyclerView>(R.id.photosRecycler)
    idleUntil("strip") { (0 until strip.childCount).any { strip.getChildAt(it).text(R.id.folderName) == name } }
    rows(strip).first { it.text(R.id.folderName) == name }.findViewById<View>(R.id.rippleView).performClick()
    idleUntil("folder") { main.current is FolderFragment }
    val grid = main.findViewById<RecyclerView>(R.id.imagesRecycler)
    idleUntil("grid") { (grid.adapter?.itemCount ?: 0) > 1 }
    settle()
    return main
}

/** The image tiles of a folder grid (its header rows left out). */
fun imageRows(main: ChooseBestPhotoActivity) =
    rows(main.findViewById(R.id.imagesRecycler), 2).filter { it.findViewById<View>(R.id.checkBoxImage) != null }

/**
 * Opens the Camera folder of [photos], presses begin, selects every photo and presses compare;
 * [beforeCompare] runs after the press, before the compare screen opens.
 */
fun selectAndCompare(photos: File, beforeCompare: () -> Unit = {}): ChooseBestPhotoActivity {
    installDevice(photos)
    val main = openFolder("Camera")
    main.findViewById<View>(R.id.actionButton).performClick()
    settle()
    imageRows(main)[0].findViewById<View>(R.id.rippleView).performClick()
    settle()
    shadowOf(main).clickMenuItem(R.id.selectAll)
    settle()
    main.findViewById<View>(R.id.actionButton).performClick()
    beforeCompare()
    settle()
    return main
}

fun compare(main: ChooseBestPhotoActivity) = main.current as CompareFragment

/** Drags the slider to [x] (null leaves it in the middle) and taps the vote card. */
fun vote(main: ChooseBestPhotoActivity, x: Float?) {
    idleUntil("game") { compare(main).childFragmentManager.fragments.any { it is OpenGlCompareFragment && it.view != null } }
    settle(600)
    val game = compare(main).childFragmentManager.fragments.last { it is OpenGlCompareFragment }.requireView()
    if (x != null) {
        val pointer = game.findViewById<View>(R.id.pointer2)
        pointer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100f, 0))
        pointer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100f, 0))
        settle()
    }
    val card = game.findViewById<View>(R.id.voteLayout)
    card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    settle()
}

/** Votes for the left photo in every game of the running comparison until the results show. */
fun playToTheEnd(main: ChooseBestPhotoActivity): FinishComparisonFragment {
    val left = main.resources.displayMetrics.widthPixels - 1f
    while (compare(main).childFragmentManager.fragments.none { it is FinishComparisonFragment }) vote(main, left)
    return compare(main).childFragmentManager.fragments.first { it is FinishComparisonFragment } as FinishComparisonFragment
}
