/*
 * Robolectric tests of the Images and Videos tabs, which both read the statuses folder. Files are
 * written there through Phone before MainActivity starts. Each test then checks a different part
 * of the flow: filtering by file kind, the play overlay, row save and share, the image preview
 * dialog, the video player dialog, and an absent folder. put writes each file's own name as its
 * content, so reading a copy back proves it was copied from the right source.
 */
package com.dorraro.savor.forwhatsapp.status.downloader

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import com.dorraro.savor.forwhatsapp.status.downloader.Phone.assertSent
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.grid
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.listed
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.put
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.row
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.saved
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.shared
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.start
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.statuses
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.tap

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StatusesTest {

    @Test
    fun imagesTabListsOnlyImages() {
        // Only a.jpg and b.png belong on Images. The progress bar must be hidden once loading
        // ends.
        put(statuses, "a.jpg", "b.png", "c.mp4", "d.txt")
        val activity = start()
        assertEquals(listOf("a.jpg", "b.png"), listed(activity).sorted())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun videosTabListsOnlyVideosWithPlayOverlay() {
        // e.mkv counts as a video alongside c.mp4, and a.jpg and d.txt are left out.
        put(statuses, "a.jpg", "c.mp4", "e.mkv", "d.txt")
        val activity = start()
        tap(activity.findViewById(R.id.tabVideos))
        assertEquals(listOf("c.mp4", "e.mkv"), listed(activity).sorted())
        // Both listed rows, positions 0 and 1, must show the play overlay.
        for (i in 0..1) assertEquals(View.VISIBLE, row(activity, i).findViewById<View>(R.id.imgPlay).visibility)
    }

    @Test
    fun rowSaveCopiesImagesAndVideosIntoMyStatusSaver() {
        put(statuses, "a.jpg", "c.mp4")
        val activity = start()
        // Row 0 is a.jpg on Images and c.mp4 on Videos, since each tab has one file. The copies
        // must hold the same text as their sources.
        tap(row(activity, 0).findViewById(R.id.btnSaveImage))
        tap(activity.findViewById(R.id.tabVideos))
        tap(row(activity, 0).findViewById(R.id.btnSaveImage))
        assertEquals("a.jpg", File(saved, "a.jpg").readText())
        assertEquals("c.mp4", File(saved, "c.mp4").readText())
    }

    @Test
    fun rowShareSendsThePathWithTheKindsType() {
        put(statuses, "a.jpg", "c.mp4")
        val activity = start()
        tap(row(activity, 0).findViewById(R.id.btnShareImage))
        assertSent(shared(activity), "image/*", File(statuses, "a.jpg"))
        tap(activity.findViewById(R.id.tabVideos))
        tap(row(activity, 0).findViewById(R.id.btnShareImage))
        assertSent(shared(activity), "video/*", File(statuses, "c.mp4"))
    }

    @Test
    fun imagePreviewShowsTheImageAndSaves() {
        statuses.mkdirs()
        // A real 8x8 PNG is written because the preview must decode it into a BitmapDrawable.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(statuses, "a.png"))
        val activity = start()
        tap(row(activity, 0).findViewById(R.id.imgThumb))
        val dialog = ShadowDialog.getLatestDialog()
        val image = dialog.findViewById<ImageView>(R.id.selectedImg)
        // Decoding happens on Glide's threads, so this polls while idling the main looper instead
        // of checking at once.
        Phone.waitFor { image.drawable is BitmapDrawable }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnDeleteDialog).visibility)
        // Saving from the preview copies a.png into the saved folder and closes the dialog. On the
        // status tabs the dialog's delete button is GONE.
        tap(dialog.findViewById(R.id.btnSaveDialog))
        assertTrue(File(saved, "a.png").exists())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun videoPlayerPlaysTheFileAndShares() {
        put(statuses, "c.mp4")
        val activity = start()
        tap(activity.findViewById(R.id.tabVideos))
        tap(row(activity, 0).findViewById(R.id.imgThumb))
        val dialog = ShadowDialog.getLatestDialog()
        val path = File(statuses, "c.mp4").path
        // The player gets the plain file path, and a MediaController must be among the frame's
        // children.
        assertEquals(path, shadowOf(dialog.findViewById<VideoView>(R.id.selectedVideo)).videoURIString)
        val frame = dialog.findViewById<FrameLayout>(R.id.frameVideo)
        assertTrue((0 until frame.childCount).any { frame.getChildAt(it) is MediaController })
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnDeleteVideoDialog).visibility)
        tap(dialog.findViewById(R.id.btnShareVideoDialog))
        assertSent(shared(activity), "video/*", File(path))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noStatusesFolderGivesEmptyGrids() {
        val activity = start()
        // Without a statuses folder, both tabs show an empty grid with the progress bar hidden.
        for (tab in listOf(R.id.tabImages, R.id.tabVideos)) {
            tap(activity.findViewById(tab))
            assertEquals(0, grid(activity).adapter!!.itemCount)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        }
    }
}
