/*
 * Robolectric tests of the Saved tab. savedTab writes files into the saved folder before starting
 * MainActivity, so the first load sees them, then switches to Saved. The tests check that every
 * file is listed, videos carry the play overlay, and no save button appears. They also cover
 * sharing as any type, deleting from a row or from the preview dialog, the video player, a file
 * deleted under the app, and a missing folder.
 */
package com.dorraro.savor.forwhatsapp.status.downloader

import android.view.View
import android.widget.VideoView

import com.dorraro.savor.forwhatsapp.status.downloader.Phone.assertSent
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.grid
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.listed
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.put
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.row
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.saved
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.shared
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.start
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.tap
import com.dorraro.savor.forwhatsapp.status.downloader.activities.MainActivity

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SavedTest {

    private fun savedTab(vararg names: String): MainActivity {
        put(saved, *names)
        val activity = start()
        tap(activity.findViewById(R.id.tabSaved))
        return activity
    }

    /** The row of [name], whose position follows the folder's own order. */
    private fun rowOf(activity: MainActivity, name: String) = row(activity, listed(activity).indexOf(name))

    @Test
    fun savedTabListsEveryFileWithPlayOnVideosAndNoSave() {
        val activity = savedTab("a.jpg", "c.mp4")
        val names = listed(activity)
        assertEquals(listOf("a.jpg", "c.mp4"), names.sorted())
        // Rows are checked in listed order. For example, a.jpg must have the play overlay GONE and
        // c.mp4 VISIBLE, while the save button is GONE on both.
        names.forEachIndexed { i, name ->
            val play = if (name.endsWith(".mp4")) View.VISIBLE else View.GONE
            assertEquals(play, row(activity, i).findViewById<View>(R.id.imgPlay).visibility)
            assertEquals(View.GONE, row(activity, i).findViewById<View>(R.id.btnSaveImage).visibility)
        }
    }

    @Test
    fun rowShareSendsThePathAsAnyType() {
        val activity = savedTab("a.jpg")
        tap(row(activity, 0).findViewById(R.id.btnShareImage))
        assertSent(shared(activity), "*/*", File(saved, "a.jpg"))
    }

    @Test
    fun rowDeleteRemovesTheFileAndItsRow() {
        val activity = savedTab("a.jpg", "c.mp4")
        // rowOf is used because row positions follow the folder's own order, not sorted order.
        tap(rowOf(activity, "c.mp4").findViewById(R.id.btnDeleteImage))
        assertFalse(File(saved, "c.mp4").exists())
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a.jpg"), listed(activity))
    }

    @Test
    fun imagePreviewHidesSaveAndDeletes() {
        val activity = savedTab("a.jpg", "c.mp4")
        tap(rowOf(activity, "a.jpg").findViewById(R.id.imgThumb))
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById<View>(R.id.selectedImg))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnSaveDialog).visibility)
        // Deleting from the image preview must remove the file, close the dialog and drop its row
        // from the grid.
        tap(dialog.findViewById(R.id.btnDeleteDialog))
        assertFalse(File(saved, "a.jpg").exists())
        assertFalse(dialog.isShowing)
        assertEquals(listOf("c.mp4"), listed(activity))
    }

    @Test
    fun videoPlayerHidesSave() {
        val activity = savedTab("c.mp4")
        tap(row(activity, 0).findViewById(R.id.imgThumb))
        val dialog = ShadowDialog.getLatestDialog()
        val video = dialog.findViewById<VideoView>(R.id.selectedVideo)
        // The player is handed the file's plain path, not a content Uri.
        assertEquals(File(saved, "c.mp4").path, shadowOf(video).videoURIString)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnSaveVideoDialog).visibility)
    }

    @Test
    fun deletingAFileAlreadyGoneShowsNoToast() {
        val activity = savedTab("a.jpg")
        // The file vanishes after the grid was built, so the row still exists. Tapping delete then
        // shows no toast but still empties the grid.
        File(saved, "a.jpg").delete()
        tap(row(activity, 0).findViewById(R.id.btnDeleteImage))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(0, grid(activity).adapter!!.itemCount)
    }

    @Test
    fun noSavedFolderGivesAnEmptyGrid() {
        // Nothing is written, so the saved folder does not exist when Saved is opened.
        val activity = start()
        tap(activity.findViewById(R.id.tabSaved))
        assertEquals(0, grid(activity).adapter!!.itemCount)
    }
}
