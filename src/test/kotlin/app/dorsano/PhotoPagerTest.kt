/*
 * Exercises the full-screen photo pager and its pinch zoom. openPhoto gives the Camera files
 * modification times an hour apart, installs the device and opens the folder grid. It then taps a
 * tile and waits for ImageFragment and for the pager's adapter. One test checks the pager's order
 * and its info, share and delete menu items. The other sends built multi-finger MotionEvents
 * through the activity and watches the decor view gain and then lose one child while the zoom
 * helper takes the pinch.
 */
package app.dorsano

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.adapters.ImagePagerAdapter
import app.dorsano.fragments.FolderFragment
import app.dorsano.fragments.ImageFragment
import app.dorsano.fragments.InfoDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J13 photo pager and J18 pinch zoom. */
@RunWith(RobolectricTestRunner::class)
class PhotoPagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the [index]th photo of a Camera folder whose photos were taken an hour apart, newest last. */
    private fun openPhoto(photos: File, index: Int): ChooseBestPhotoActivity {
        // Files are sorted by name, so photo0 gets the oldest time and each next file is an hour
        // later. For example, photo2 gets 1_700_000_000_000 + 2 * 3_600_000 ms. The times are set
        // before installDevice and before the folder opens.
        File(photos, "Camera").listFiles()!!.sorted().forEachIndexed { i, file -> file.setLastModified(1_700_000_000_000 + i * 3_600_000L) }
        installDevice(photos)
        val main = openFolder("Camera")
        // index counts only image tiles, because imageRows leaves header rows out.
        imageRows(main)[index].findViewById<View>(R.id.rippleView).performClick()
        idleUntil("photo") { main.current is ImageFragment }
        // The fragment can be current before its pager is bound, hence the second wait.
        idleUntil("pager") { main.findViewById<ViewPager>(R.id.pager).adapter != null }
        settle()
        return main
    }

    private fun pager(main: ChooseBestPhotoActivity) = main.findViewById<ViewPager>(R.id.pager)

    /**
     * The adapter's item at the pager's current page, which is the photo on screen.
     */
    private fun shown(main: ChooseBestPhotoActivity) = pager(main).let { (it.adapter as ImagePagerAdapter).getItem(it.currentItem) }

    @Test
    fun pagerFollowsTheSortAndShowsInfoSharesAndDeletes() {
        val photos = photoFolder("Camera" to 3)
        val main = openPhoto(photos, 1)
        val adapter = pager(main).adapter as ImagePagerAdapter
        // The pager lists the newest photo first, so file names run in reverse. Opening tile 1
        // leaves the pager on page 1, which is photo1.
        assertEquals(listOf("photo2.png", "photo1.png", "photo0.png"), (0 until adapter.count).map { File(adapter.getItem(it).path).name })
        assertEquals(1, pager(main).currentItem)

        shadowOf(main).clickMenuItem(R.id.info)
        settle()
        val info = main.supportFragmentManager.fragments.first { it is InfoDialogFragment }.requireView()
        assertEquals("photo1.png", info.text(R.id.dataText))
        // nameText ends with the pixel size that writeTestPng uses by default, 64 by 48.
        assertEquals("1400", info.text(R.id.eloText))
        assertTrue(info.text(R.id.nameText).endsWith("64x48px"))
        (main.supportFragmentManager.fragments.first { it is InfoDialogFragment } as InfoDialogFragment).dismiss()
        settle()

        // Sharing starts a chooser. The shared intent is its EXTRA_INTENT, and that intent must
        // carry the shown photo's uri as EXTRA_STREAM.
        shadowOf(main).clickMenuItem(R.id.share)
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(shown(main).uri, shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The chooser covered the screen, so returnToMain runs the lifecycle from pause through
        // resume before the next menu click.
        returnToMain()

        shadowOf(main).clickMenuItem(R.id.deleteMenu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion runs off the main thread, so the test waits for the file to disappear.
        idleUntil("deleted") { !File(photos, "Camera/photo1.png").exists() }
        assertEquals(app.getString(R.string.image_deleted), ShadowToast.getTextOfLatestToast())
        idleUntil("back in the folder") { main.current is FolderFragment }
        // After the delete the folder shows the two remaining tiles.
        idleUntil("rows gone") { imageRows(main).size == 2 }
    }

    /**
     * Builds one event with a pointer per pair. Pointer ids run 0 to n-1, every pointer is a
     * finger, and the down time and event time are both now.
     */
    private fun touch(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        val now = SystemClock.uptimeMillis()
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y } }.toTypedArray()
        return MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun pinchOnTheTaggedPhotoIsTakenByTheZoomHelper() {
        val main = openPhoto(photoFolder("Camera" to 1), 0)
        val decor = main.window.decorView as ViewGroup
        val before = decor.childCount
        val photo = pager(main).findViewById<View>(R.id.fullImage)
        // getLocationOnScreen gives screen coordinates, which dispatchTouchEvent on the activity
        // routes by; the touch lands at the photo's centre.
        val at = IntArray(2).also { photo.getLocationOnScreen(it) }
        val x = at[0] + photo.width / 2f
        val y = at[1] + photo.height / 2f

        assertTrue(main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x to y)))
        // A second finger goes down: pointer index 1 is shifted into the action's index bits, as
        // the framework encodes it.
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        assertTrue(main.dispatchTouchEvent(touch(pointerDown, x to y, x + 20 to y + 20)))
        // The fingers spread from 20 px apart to 100 px apart on each axis, which makes a pinch
        // outward.
        assertTrue(main.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 40 to y - 40, x + 60 to y + 60)))
        // The pinch adds exactly one child to the decor view, the last one, and it is drawn scaled
        // above 1.
        assertEquals(before + 1, decor.childCount)
        val zoomed = decor.getChildAt(decor.childCount - 1)
        assertTrue(zoomed.scaleX > 1f)
        // Lifting the finger removes that child again.
        assertTrue(main.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 40 to y - 40)))
        assertEquals(before, decor.childCount)

        // One finger is not a pinch: the helper leaves it to the views.
        assertFalse(main.zoomHelper.onDispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x to y)))
    }
}
