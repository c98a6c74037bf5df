package app.dorsano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dorsano.activities.ChooseBestPhotoActivity
import app.dorsano.fragments.GalleryFragment
import app.dorsano.repositories.SharedPreferencesRepository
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

/** J5 gallery, J6 hide mode and J7 gallery folder selection. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openGallery(): ChooseBestPhotoActivity {
        val main = openMain()
        main.findViewById<View>(R.id.showAllButton).performClick()
        idleUntil("gallery") { main.current is GalleryFragment }
        settle()
        return main
    }

    /** Folder names of the grid, after its header row. */
    private fun folders(main: ChooseBestPhotoActivity, count: Int) =
        rows(main.findViewById(R.id.imagesRecycler), count + 1).drop(1).map { it.text(R.id.folderName) }

    private fun menuItem(main: ChooseBestPhotoActivity, id: Int) = shadowOf(main).optionsMenu.findItem(id)

    @Test
    fun withoutPermissionTheErrorAndItsButtonShow() {
        installDevice(photoFolder("Camera" to 1), grant = false)
        val main = openGallery()
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        main.current.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val root = main.findViewById<View>(android.R.id.content)
        assertEquals(app.getString(R.string.need_permission), root.text(R.id.errorMessageText))
        val button = main.findViewById<View>(R.id.permissionButton)
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun withPermissionTheFolderGridShows() {
        installDevice(photoFolder("Camera" to 2, "Holidays" to 1))
        val main = openGallery()
        assertEquals(setOf("All", "Camera", "Holidays"), folders(main, 3).toSet())
        assertEquals("All", folders(main, 3)[0])
    }

    @Test
    fun withoutPhotosTheEmptyStateShows() {
        installDevice(photoFolder())
        val main = openGallery()
        idleUntil("empty state") { main.findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_images), main.findViewById<View>(android.R.id.content).text(R.id.errorMessageText))
    }

    @Test
    fun hiddenFolderLeavesTheListAndStaysHiddenAfterRescan() {
        installDevice(photoFolder("Camera" to 2, "Holidays" to 1))
        var main = openGallery()
        folders(main, 3)
        shadowOf(main).clickMenuItem(R.id.hideMenu)
        settle()
        val grid = main.findViewById<RecyclerView>(R.id.imagesRecycler)
        val holidays = rows(grid, 4).drop(1).first { it.text(R.id.folderName) == "Holidays" }
        holidays.findViewById<View>(R.id.rippleView).performClick()
        shadowOf(main).clickMenuItem(android.R.id.home)
        idleUntil("hidden") { folders(main, 1).size == 2 }
        assertEquals(setOf("All", "Camera"), folders(main, 2).toSet())

        main = openGallery()
        settle(1000)
        assertEquals(setOf("All", "Camera"), folders(main, 2).toSet())
    }

    @Test
    fun folderSelectionCountsAfterPremiumIsBoughtElsewhere() {
        installDevice(photoFolder("Camera" to 2, "Holidays" to 1))
        val main = openGallery()
        folders(main, 3)
        SharedPreferencesRepository(app).setIsShowAd(false)
        returnToMain()
        val camera = rows(main.findViewById(R.id.imagesRecycler), 3).drop(1).first { it.text(R.id.folderName) == "Camera" }
        assertTrue(camera.findViewById<View>(R.id.rippleView).performLongClick())
        settle()
        assertEquals("2", main.supportActionBar!!.title)
        assertTrue(menuItem(main, R.id.shareMenu).isVisible)
    }

    @Test
    fun shareAndDeleteActOnTheSelectedFolders() {
        val photos = photoFolder("Camera" to 2, "Holidays" to 2)
        installDevice(photos)
        val main = openGallery()
        val camera = rows(main.findViewById(R.id.imagesRecycler), 4).drop(1).first { it.text(R.id.folderName) == "Camera" }
        assertTrue(camera.findViewById<View>(R.id.rippleView).performLongClick())
        settle()
        assertTrue(menuItem(main, R.id.shareMenu).isVisible)
        assertTrue(menuItem(main, R.id.deleteMenu).isVisible)

        shadowOf(main).clickMenuItem(R.id.shareMenu)
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
        val uris = shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, uris.size)
        returnToMain()

        shadowOf(main).clickMenuItem(R.id.deleteMenu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { !File(photos, "Camera").listFiles()!!.any() }
        assertTrue(File(photos, "Holidays/photo0.png").exists())
        idleUntil("grid without Camera") { folders(main, 1).none { it == "Camera" } }
        assertFalse(folders(main, 1).contains("Camera"))
        assertNormalGallery(main)

        // deleting the last folder leaves the empty gallery in its normal state too
        val holidays = rows(main.findViewById(R.id.imagesRecycler), 3).drop(1).first { it.text(R.id.folderName) == "Holidays" }
        assertTrue(holidays.findViewById<View>(R.id.rippleView).performLongClick())
        settle()
        shadowOf(main).clickMenuItem(R.id.deleteMenu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("empty state") { main.findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE }
        assertNormalGallery(main)
    }

    private fun assertNormalGallery(main: ChooseBestPhotoActivity) {
        settle()
        assertEquals(app.getString(R.string.gallery), main.supportActionBar!!.title)
        assertFalse(menuItem(main, R.id.deleteMenu).isVisible)
        assertFalse(menuItem(main, R.id.shareMenu).isVisible)
        assertTrue(menuItem(main, R.id.hideMenu).isVisible)
    }
}
