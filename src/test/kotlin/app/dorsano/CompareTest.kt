package app.dorsano

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.fragments.CompareFragment
import app.dorsano.fragments.FinishComparisonFragment
import app.dorsano.fragments.FolderFragment
import app.dorsano.repositories.SharedPreferencesRepository
import app.dorsano.repositories.cachedImageItems
import app.dorsano.room.ImagesDatabase
import app.dorsano.utils.InterstitialAdTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J11 compare and J15 interstitial. */
@RunWith(RobolectricTestRunner::class)
class CompareTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun stored() = ImagesDatabase.getInstance(app).imageDao().getAll().blockingFirst().associateBy { it.id }

    private fun interstitial(main: ChooseBestPhotoActivity) =
        CompareFragment::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(compare(main)) as InterstitialAdTool?

    @Test
    fun votesMoveTheProgressAndUpdateEloInTheDatabaseWithTiesInSwiss() {
        val main = selectAndCompare(photoFolder("Camera" to 4))
        val progress = main.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(4, progress.max)
        assertEquals(1, progress.progress)
        val right = main.resources.displayMetrics.widthPixels - 1f

        vote(main, null)
        assertEquals(2, progress.progress)
        val first = cachedImageItems[0].id
        assertEquals(1, stored()[first]!!.tieCount)
        assertEquals(1400, stored()[first]!!.rating)

        vote(main, right)
        assertEquals(3, progress.progress)
        assertEquals(listOf(1385, 1400, 1400, 1415), stored().values.map { it.rating }.sorted())

        vote(main, 1f)
        vote(main, right)
        idleUntil("results") { compare(main).childFragmentManager.fragments.any { it is FinishComparisonFragment } }
        assertEquals(3, stored().values.sumOf { it.winCount })
        assertEquals(3, stored().values.sumOf { it.looseCount })
    }

    @Test
    fun photoWithAMissingFileLosesItsGame() {
        lateinit var gone: String
        val main = selectAndCompare(photoFolder("Camera" to 2)) {
            gone = cachedImageItems[0].id
            File(cachedImageItems[0].path).delete()
        }
        idleUntil("results") { compare(main).childFragmentManager.fragments.any { it is FinishComparisonFragment } }
        val other = cachedImageItems[1].id
        assertEquals(1, stored()[other]!!.winCount)
        assertEquals(1, stored()[gone]!!.looseCount)
        assertEquals(1415, stored()[other]!!.rating)
    }

    @Test
    fun gameIsBuiltAgainAfterAPauseWithoutStop() {
        val main = selectAndCompare(photoFolder("Camera" to 4))
        vote(main, null)
        mainController.pause().resume()
        settle()
        vote(main, null)
        assertEquals(3, main.findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun exitAsksFirst() {
        val main = selectAndCompare(photoFolder("Camera" to 3))
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(main.current is CompareFragment)

        main.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("back in the folder") { main.current is FolderFragment }
    }

    @Test
    fun interstitialIsPreparedForTheEndOfAComparisonOnlyWithoutPremium() {
        var main = selectAndCompare(photoFolder("Camera" to 2))
        assertNotNull(interstitial(main))
        vote(main, 1f)
        idleUntil("results") { compare(main).childFragmentManager.fragments.any { it is FinishComparisonFragment } }

        SharedPreferencesRepository(app).setIsShowAd(false)
        main = selectAndCompare(photoFolder("Camera" to 2))
        assertNull(interstitial(main))
        vote(main, 1f)
        idleUntil("results") { compare(main).childFragmentManager.fragments.any { it is FinishComparisonFragment } }
    }
}
