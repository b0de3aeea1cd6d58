package com.dorraro.savor.forwhatsapp.status.downloader.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dorraro.savor.forwhatsapp.status.downloader.R
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.ImagesFragment
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.SavedFragment
import com.dorraro.savor.forwhatsapp.status.downloader.fragments.VideosFragment

/**
 * Holds the header buttons, which the shown fragment takes over, and the Images, Videos and Saved
 * tabs, each putting its fragment in the container. Images is shown first.
 */
class MainActivity : AppCompatActivity() {

    private val tabs = mapOf<Int, () -> Fragment>(
        R.id.tabImages to ::ImagesFragment,
        R.id.tabVideos to ::VideosFragment,
        R.id.tabSaved to ::SavedFragment
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        for ((tab, fragment) in tabs) {
            findViewById<View>(tab).setOnClickListener { showTab(tab, fragment()) }
        }
        showTab(R.id.tabImages, ImagesFragment())
    }

    private fun showTab(shown: Int, fragment: Fragment) {
        for (tab in tabs.keys) {
            findViewById<View>(tab).isSelected = tab == shown
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }
}
