package com.dorraro.savor.forwhatsapp.status.downloader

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
        fun shown(): Class<out Fragment> =
            activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass
        assertEquals(ImagesFragment::class.java, shown())
        assertEquals(listOf("a.jpg"), listed(activity))
        tap(activity.findViewById(R.id.tabVideos))
        assertEquals(VideosFragment::class.java, shown())
        tap(activity.findViewById(R.id.tabSaved))
        assertEquals(SavedFragment::class.java, shown())
        tap(activity.findViewById(R.id.tabImages))
        assertEquals(ImagesFragment::class.java, shown())
    }
}
