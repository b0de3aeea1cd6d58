/*
 * Checks that MainActivity opens on ImagesFragment listing the one status image. Each tab tap must
 * then put that tab's fragment class in the container and leave exactly that tab view selected.
 * The order Videos, Saved, Images ends by coming back to Images from another tab.
 */
package com.dorraro.savor.forwhatsapp.status.downloader

import android.view.View

import androidx.fragment.app.Fragment

import com.dorraro.savor.forwhatsapp.status.downloader.Phone.listed
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.put
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.start
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.statuses
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.tap
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.ImagesFragment
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.SavedFragment
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.VideosFragment

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnImagesAndSwitchesTabs() {
        put(statuses, "a.jpg")
        val activity = start()
        // Reads whichever fragment currently sits in the container. `!!` fails the test if none is
        // there.
        fun shown(): Class<out Fragment> =
            activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass
        assertEquals(ImagesFragment::class.java, shown())
        assertEquals(listOf("a.jpg"), listed(activity))
        val tabs = listOf(R.id.tabVideos, R.id.tabSaved, R.id.tabImages)
        val fragments = listOf(VideosFragment::class.java, SavedFragment::class.java, ImagesFragment::class.java)
        for ((tab, fragment) in tabs.zip(fragments)) {
            tap(activity.findViewById(tab))
            assertEquals(fragment, shown())
            // Filtering all three tabs for `isSelected` must leave only the tapped one, so a tab
            // left selected from an earlier tap would show up here.
            assertEquals(listOf(tab), tabs.filter { activity.findViewById<View>(it).isSelected })
        }
    }
}
