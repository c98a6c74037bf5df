package app.dorsano

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.fragments.CompareFragment
import app.dorsano.fragments.CompareSystemDialogFragment
import app.dorsano.fragments.FolderFragment
import app.dorsano.models.CompareMode
import app.dorsano.models.DateHeaderItem
import app.dorsano.models.EmojiHeaderItem
import app.dorsano.models.ImageItem
import app.dorsano.models.RateHeaderItem
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.cachedCompareMode
import app.dorsano.room.Converter
import app.dorsano.room.ImagesDatabase
import app.dorsano.view.custom_views.SortSheet
import app.dorsano.view.custom_views.fast_scroll.FastScrollRecyclerView
import app.dorsano.view_models.FolderViewModel
import devicestub.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar

/** J8 sorts, J9 folder selection, J10 begin/compare, and the fast-scroll bubble. */
@RunWith(RobolectricTestRunner::class)
class FolderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun grid(main: ChooseBestPhotoActivity) = main.findViewById<RecyclerView>(R.id.imagesRecycler)

    private fun at(day: Int, hour: Int) =
        Calendar.getInstance().apply { set(2026, Calendar.MARCH, day, hour, 0, 0) }.timeInMillis

    @Test
    fun eachSortGivesItsOrderAndHeadersAndIsSaved() {
        val photos = photoFolder("Camera" to 4)
        // name to (date, [rating, wins, losses]): photo2 has no match yet, so it is not rated
        val plan = mapOf("photo0.png" to (at(1, 12) to intArrayOf(1500, 2, 0)), "photo1.png" to (at(2, 10) to intArrayOf(1300, 0, 2)),
            "photo2.png" to (at(2, 11) to intArrayOf(1400, 0, 0)), "photo3.png" to (at(3, 12) to intArrayOf(1450, 1, 0)))
        val rows = plan.map { (name, p) ->
            val file = File(photos, "Camera/$name").apply { setLastModified(p.first) }
            ImageItem(MediaStoreProvider.idOf(file).toString(), file.lastModified(), file.path, false,
                p.second[1], p.second[2], 0, file.length()).apply { rating = p.second[0] }
        }
        installDevice(photos)
        ImagesDatabase.getInstance(app).imageDao().insertAll(Converter().imageToRoom(rows)).blockingAwait()
        val main = openFolder("Camera")
        val viewModel = ViewModelProvider(main.current).get(FolderViewModel::class.java)
        fun shown() = viewModel.galleryItems.value!!.joinToString(" ") {
            when (it) {
                is ImageItem -> it.path.substringAfterLast("photo").substringBefore(".")
                is DateHeaderItem -> "D" + Calendar.getInstance().apply { timeInMillis = it.date }.get(Calendar.DAY_OF_MONTH)
                is RateHeaderItem -> if (it.isNotRated) "R-" else "R${it.rate}"
                is EmojiHeaderItem -> if (it.isNotRated) "E-" else "E${it.floatCategory.toInt()}"
                else -> "?"
            }
        }
        val expected = mapOf(
            R.id.sortNewDate to "D3 3 D2 2 1 D1 0", R.id.sortOldDate to "D1 0 D2 1 2 D3 3",
            R.id.sortMaxRate to "R1500 0 R1450 3 R1300 1 R- 2", R.id.sortMinRate to "R1300 1 R1450 3 R1500 0 R- 2",
            R.id.sortMaxEmoji to "E5 0 E4 3 E1 1 E- 2", R.id.sortMinEmoji to "E1 1 E4 3 E5 0 E- 2")
        expected.entries.forEachIndexed { index, (button, order) ->
            shadowOf(main).clickMenuItem(R.id.sortMenu)
            settle()
            ShadowDialog.getLatestDialog().findViewById<RadioButton>(button).performClick()
            settle()
            assertEquals(order, shown())
            assertEquals(index + 1, SharedPreferencesRepository(app).getFolderSort())
        }
    }

    @Test
    fun sortSheetOpenOnARotationClosesAndSortingGoesOn() {
        installDevice(photoFolder("Camera" to 2))
        openFolder("Camera")
        shadowOf(mainController.get()).clickMenuItem(R.id.sortMenu)
        settle()
        mainController.recreate()
        settle()
        val main = mainController.get()
        assertTrue(main.current is FolderFragment)
        assertTrue(main.current.parentFragmentManager.fragments.none { it is SortSheet })

        shadowOf(main).clickMenuItem(R.id.sortMenu)
        settle()
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.sortOldDate).performClick()
        settle()
        assertEquals(2, SharedPreferencesRepository(app).getFolderSort())
    }

    @Test
    fun selectionSharesItsUrisAndDeleteRemovesFileAndRow() {
        val photos = photoFolder("Camera" to 3)
        installDevice(photos)
        val main = openFolder("Camera")
        val images = imageRows(main)
        assertTrue(images[0].findViewById<View>(R.id.rippleView).performLongClick())
        images[1].findViewById<View>(R.id.rippleView).performClick()
        settle()
        shadowOf(main).clickMenuItem(R.id.shareMenu)
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uris = shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        val selected = (grid(main).adapter as app.dorsano.adapters.DateRateAdapter).getSelectedImages()
        assertEquals(selected.map { it.uri }.toSet(), uris.toSet())
        assertEquals(2, uris.size)
        returnToMain()

        shadowOf(main).clickMenuItem(R.id.deleteMenu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("files deleted") { selected.none { File(it.path).exists() } }
        idleUntil("rows gone") { imageRows(main).size == 1 }
        assertEquals(1, File(photos, "Camera").listFiles()!!.size)
    }

    @Test
    fun beginThenCompareChoosesTheSystemByCount() {
        var main = selectAndCompare(photoFolder("Camera" to 2))
        idleUntil("compare") { main.current is CompareFragment }
        assertEquals(CompareMode.OLYMPIC_MODE, cachedCompareMode)

        main = selectAndCompare(photoFolder("Camera" to 3))
        idleUntil("compare") { main.current is CompareFragment }
        assertEquals(CompareMode.SWISS_MODE, cachedCompareMode)

        main = selectAndCompare(photoFolder("Camera" to 8))
        assertTrue(main.current.parentFragmentManager.findFragmentByTag("sdf") is CompareSystemDialogFragment)
        assertFalse(main.current is CompareFragment)
    }

    @Test
    fun fastScrollBubbleShowsTheLabelOfTheRowAtTheThumb() {
        installDevice(photoFolder("Camera" to 40))
        val main = openFolder("Camera")
        val recycler = grid(main) as FastScrollRecyclerView
        val x = recycler.width - 2f
        recycler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0f, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, recycler.height.toFloat(), 0))
        val adapter = recycler.adapter as app.dorsano.adapters.DateRateAdapter
        val last = adapter.itemCount - 1
        assertEquals(adapter.getSectionText(last), recycler.fastScroller.bubbleText)
        assertEquals(app.getString(R.string.today), recycler.fastScroller.bubbleText)
        recycler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, recycler.height.toFloat(), 0))
        assertEquals("", recycler.fastScroller.bubbleText)
    }
}
