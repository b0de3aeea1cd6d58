/*
 * Robolectric tests of the header's refresh button and its four-item menu, run on each of the
 * three tabs. Each test writes files into the statuses and saved folders through Phone, starts
 * MainActivity, taps a tab, then taps refresh or picks a menu item through choose. It then checks
 * the saved folder's contents, the latest toast and the names the shown grid lists. The save items
 * copy off the UI thread, so choose waits for the threads a pick starts before anything is
 * checked.
 */
package com.dorraro.savor.forwhatsapp.status.downloader

import android.view.MenuItem
import android.widget.ListView

import com.dorraro.savor.forwhatsapp.status.downloader.Phone.listed
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.put
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.saved
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.start
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.statuses
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.tap
import com.dorraro.savor.forwhatsapp.status.downloader.activities.MainActivity

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HeaderTest {

    private val tabs = listOf(R.id.tabImages, R.id.tabVideos, R.id.tabSaved)

    /**
     * Taps the menu button and takes the popup's list from the latest popup window Robolectric
     * recorded. This only works while the menu opens as a popup window whose content view is a
     * ListView.
     */
    private fun openMenu(activity: MainActivity): ListView {
        tap(activity.findViewById(R.id.btnMenu))
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    }

    /** Picks a menu item, runs [whilePicked], then waits for the threads that the pick started. */
    private fun choose(activity: MainActivity, item: Int, whilePicked: () -> Unit = {}) {
        ShadowToast.reset()
        val list = openMenu(activity)
        // Looks the item up by id rather than by position, so reordering the menu does not break
        // the tests. `first` throws if no item has that id.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == item }
        // Threads alive before the click. The set difference taken after the pick is the threads
        // it started, and each is joined for up to a second. Idling the main looper afterwards
        // lets posted toasts and reloads run.
        val before = Thread.getAllStackTraces().keys
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
        whilePicked()
        (Thread.getAllStackTraces().keys - before).forEach { it.join(1000) }
        Phone.idle()
    }

    /**
     * `list()` returns null when the folder is missing, so this fails on an absent folder. Sorting
     * is needed because `File.list` gives no fixed order.
     */
    private fun savedNames() = saved.list()!!.sorted()

    @Test
    fun refreshReloadsTheShownTab() {
        put(statuses, "a.jpg", "c.mp4")
        put(saved, "e.jpg")
        val activity = start()
        val cases = listOf(
            Triple(R.id.tabImages, statuses, listOf("a.jpg", "b.png")),
            Triple(R.id.tabVideos, statuses, listOf("c.mp4", "d.mp4")),
            Triple(R.id.tabSaved, saved, listOf("e.jpg", "f.jpg"))
        )
        // In each case the last name is written only after its tab is shown, so it can appear only
        // if refresh reloads the grid. For example, on Images only a.jpg is listed at first, b.png
        // is added, and refresh must give [a.jpg, b.png]. c.mp4 stays off Images because it is a
        // video.
        for ((tab, folder, names) in cases) {
            tap(activity.findViewById(tab))
            put(folder, names.last())
            tap(activity.findViewById(R.id.btnRefresh))
            assertEquals(names, listed(activity).sorted())
        }
    }

    @Test
    fun menuShowsItsFourItemsWithIcons() {
        val list = openMenu(start())
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
        assertEquals(
            listOf("Save all statuses", "Save all images", "Save all videos", "Delete all saved"),
            items.map { it.title.toString() }
        )
        items.forEach { assertNotNull(it.icon) }
    }

    @Test
    fun saveAllStatusesCopiesImagesAndVideosAndKeepsSavedNamesOnEveryTab() {
        // d.txt is neither image nor video, so no save item may copy it.
        put(statuses, "a.jpg", "c.mp4", "d.txt")
        val activity = start()
        for (tab in tabs) {
            // The saved folder is rebuilt on every pass with an a.jpg holding "old". The check
            // below that it still reads "old" shows an existing file is kept, not overwritten.
            saved.deleteRecursively()
            saved.mkdirs()
            File(saved, "a.jpg").writeText("old")
            tap(activity.findViewById(tab))
            // The copy runs off the UI thread, so the pick returns before its toast is posted.
            choose(activity, R.id.saveAllStatuses) { assertNull(ShadowToast.getTextOfLatestToast()) }
            assertEquals(listOf("a.jpg", "c.mp4"), savedNames())
            assertEquals("old", File(saved, "a.jpg").readText())
            assertEquals("Statuses Saved", ShadowToast.getTextOfLatestToast())
        }
        // The loop ends on Saved, so the grid lists the two copied files.
        assertEquals(listOf("a.jpg", "c.mp4"), listed(activity).sorted())
    }

    @Test
    fun saveAllImagesAndSaveAllVideosCopyOnlyTheirKindOnEveryTab() {
        put(statuses, "a.jpg", "c.mp4", "d.txt")
        val activity = start()
        for (tab in tabs) {
            tap(activity.findViewById(tab))
            for ((item, kind) in listOf(R.id.saveAllImages to "a.jpg", R.id.saveAllVideos to "c.mp4")) {
                // Each pick starts with no saved folder, so a single name in it shows only that
                // kind was copied, and that saving creates the folder.
                saved.deleteRecursively()
                choose(activity, item)
                assertEquals(listOf(kind), savedNames())
                val toast = if (item == R.id.saveAllImages) "Images Saved" else "Videos Saved"
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun deleteAllSavedEmptiesTheFolderAndReloadsOnEveryTab() {
        put(statuses, "a.jpg", "c.mp4")
        val activity = start()
        // Expected grid after deleting: the status tabs still list the statuses, and only Saved
        // becomes empty.
        val left = mapOf(R.id.tabImages to listOf("a.jpg"), R.id.tabVideos to listOf("c.mp4"), R.id.tabSaved to listOf())
        for (tab in tabs) {
            // Refilled every pass because the previous pass emptied it.
            put(saved, "a.jpg", "x.mp4")
            tap(activity.findViewById(tab))
            choose(activity, R.id.deleteAllSaved)
            assertEquals(listOf<String>(), savedNames())
            assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
            assertEquals(left[tab], listed(activity))
        }
    }

    @Test
    fun withNoStatusesFolderTheSaveItemsCopyNothing() {
        // With no statuses folder, none of the save items toasts or creates the saved folder.
        val activity = start()
        for (tab in tabs) {
            tap(activity.findViewById(tab))
            for (item in listOf(R.id.saveAllStatuses, R.id.saveAllImages, R.id.saveAllVideos)) {
                choose(activity, item)
                assertNull(ShadowToast.getTextOfLatestToast())
                assertEquals(false, saved.exists())
            }
        }
    }
}
