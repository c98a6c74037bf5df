/*
 * Checks the results screen reached after a full comparison. results() selects every photo of a
 * Camera folder, votes left in every game through playToTheEnd, then settles. The tests then read
 * the tiles' stars and open the winner. They also use the selection panel to share and delete,
 * finish the comparison, and answer the rate prompt. Low marks from the prompt go to the feedback
 * folder of the document store copy, and high marks go to a store page.
 */
package app.dorsano

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.fragments.FolderFragment
import app.dorsano.fragments.ImageFragment
import app.dorsano.fragments.InfoDialogFragment
import app.dorsano.fragments.OpenGlCompareFragment
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.room.ImagesDatabase
import org.json.JSONObject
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

/** J12 results. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Four photos by default, which gives the star spread the first test expects.
     */
    private fun results(photos: File = photoFolder("Camera" to 4)): ChooseBestPhotoActivity {
        val main = selectAndCompare(photos)
        playToTheEnd(main)
        settle()
        return main
    }

    /**
     * Waits for at least two rows and drops the first row, leaving the result tiles in order.
     */
    private fun tiles(main: ChooseBestPhotoActivity) = rows(main.findViewById<RecyclerView>(R.id.imagesRecycler), 2).drop(1)

    /**
     * The app's own RatingBar; its numStars is the tile's star count.
     */
    private fun stars(tile: View) = tile.findViewById<app.dorsano.view.custom_views.RatingBar>(R.id.ratingBar).numStars

    @Test
    fun winnerComesFirstWithFullStarsAndOpensWithItsRating() {
        val main = results()
        val tiles = tiles(main)
        // Swiss with four photos: the winner has 2 points, two photos 1 and the last none.
        assertEquals(listOf(5, 3, 3, 1), tiles.map { stars(it) })
        // The one stored image with two wins; its rating is what the info dialog must show.
        val winner = ImagesDatabase.getInstance(app).imageDao().getAll().blockingFirst().single { it.winCount == 2 }

        tiles[0].findViewById<View>(R.id.rippleView).performClick()
        // Before the photo opens, the tap sends an open_image broadcast limited to the app's own
        // package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last { it.action == "open_image" }.`package`)
        idleUntil("photo") { main.current is ImageFragment }
        shadowOf(main).clickMenuItem(R.id.info)
        settle()
        val info = main.supportFragmentManager.fragments.first { it is InfoDialogFragment }.requireView()
        assertEquals(winner.rating.toString(), info.text(R.id.eloText))
        assertEquals("2", info.text(R.id.winsText))
    }

    @Test
    fun winnerRowWithoutAReadablePhotoIsSquare() {
        // a file that is no photo (no size in its EXIF, not decodable), then a file gone
        listOf<(File) -> Unit>({ it.writeText("not a photo") }, { it.delete() }).forEach { spoil ->
            val photos = photoFolder("Camera" to 2)
            // The files are spoiled only once the game view is up and settled, so the photos were
            // readable when selected and only the results lack them.
            val main = selectAndCompare(photos)
            idleUntil("game") { compare(main).childFragmentManager.fragments.any { it is OpenGlCompareFragment && it.view != null } }
            settle(600)
            File(photos, "Camera").listFiles()!!.forEach(spoil)
            playToTheEnd(main)
            settle()
            val winner = tiles(main)[0].findViewById<View>(R.id.playerImage).layoutParams
            assertEquals(winner.width, winner.height)
        }
    }

    @Test
    fun actionPanelExpandedAgainMidCollapseKeepsItsText() {
        val main = results(photoFolder("Camera" to 2))
        // A long click opens the action panel for the tile.
        assertTrue(tiles(main)[0].findViewById<View>(R.id.rippleView).performLongClick())
        settle()
        val panel = main.findViewById<View>(R.id.actionForView)
        val arrow = panel.findViewById<View>(R.id.expandArrowImage)
        // collapse, then expand again before the 200 ms collapse is over
        arrow.performClick()
        arrow.performClick()
        // 500 ms outlasts the 200 ms collapse, so the state checked is the one after both clicks
        // have played out.
        settle(500)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.actionForText).visibility)
        assertEquals(View.GONE, panel.findViewById<View>(R.id.iconLayout).visibility)
    }

    @Test
    fun selectionSharesAndDeletesItsPhotos() {
        val photos = photoFolder("Camera" to 4)
        val main = results(photos)
        val tiles = tiles(main)
        // The long click starts a selection with tile 1, and the plain click adds tile 2. The
        // title then reads selected over total, 2/4.
        assertTrue(tiles[1].findViewById<View>(R.id.rippleView).performLongClick())
        tiles[2].findViewById<View>(R.id.rippleView).performClick()
        settle()
        assertEquals("2/4", main.supportActionBar!!.title)

        main.findViewById<View>(R.id.shareLayout).performClick()
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Two selected photos go out as a list of two stream uris.
        assertEquals(2, shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        main.findViewById<View>(R.id.deleteLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Two of the four files remain on disk.
        idleUntil("deleted") { File(photos, "Camera").listFiles()!!.size == 2 }
        val results = main.findViewById<RecyclerView>(R.id.imagesRecycler)
        // Three items remain: the two tiles left and the row that tiles() drops.
        idleUntil("rows gone") { results.adapter!!.itemCount == 3 }
    }

    @Test
    fun finishLeavesTheComparison() {
        val main = results(photoFolder("Camera" to 2))
        shadowOf(main).clickMenuItem(R.id.finishMenu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("folder") { main.current is FolderFragment }
    }

    /**
     * Sets the stars on the latest dialog and checks that the comment field shows only under 4
     * stars. For example, 2f shows it and 5f hides it. Then it confirms.
     */
    private fun rate(stars: Float, comment: String = "") {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RatingBar>(R.id.rating)!!.rating = stars
        val field = dialog.findViewById<EditText>(R.id.commentEditText)!!
        assertEquals(stars < 4, field.visibility == View.VISIBLE)
        field.setText(comment)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun ratePromptSendsLowMarksToTheFeedbackStore() {
        // With the counter at 1 the prompt appears after these results; answering it moves the
        // counter to 2.
        SharedPreferencesRepository(app).setTournamentToShow(1)
        results(photoFolder("Camera" to 2))
        rate(2f, "too slow")
        // installDevice points firestore.dir at a fresh copy of the documents, so the only file
        // here is the one this answer wrote.
        val feedback = File(System.getProperty("firestore.dir"), "feedback")
        idleUntil("feedback stored") { feedback.listFiles()?.size == 1 }
        val document = JSONObject(feedback.listFiles()!![0].readText())
        assertEquals(2.0, document.getDouble("mark"), 0.0)
        assertEquals("too slow", document.getString("comment"))
        assertTrue(SharedPreferencesRepository(app).isVoting())
        assertEquals(2, SharedPreferencesRepository(app).getTournamentToShow())
    }

    @Test
    fun ratePromptSendsHighMarksToTheStorePage() {
        SharedPreferencesRepository(app).setTournamentToShow(1)
        val main = results(photoFolder("Camera" to 2))
        rate(5f)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=app.dorsano", intent.data.toString())
        // A high mark does not create the feedback folder at all.
        assertFalse(File(System.getProperty("firestore.dir"), "feedback").exists())
    }
}
