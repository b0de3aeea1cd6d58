package com.dorraro.savor.forwhatsapp.status.downloader

import android.app.Activity

import com.dorraro.savor.forwhatsapp.status.downloader.Phone.grid
import com.dorraro.savor.forwhatsapp.status.downloader.Phone.tap

import java.nio.file.Paths
import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app under Robolectric with the folder named on the command line as the phone's
 * shared storage, opens each tab in turn and prints how many items its grid shows:
 * `mvn -q test-compile exec:exec@start -Dstorage=DIR`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")))
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(main, intent).setup().get()
        for ((tab, name) in listOf(R.id.tabImages to "Images", R.id.tabVideos to "Videos", R.id.tabSaved to "Saved")) {
            tap(activity.findViewById(tab))
            println("$name: ${grid(activity).adapter!!.itemCount}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("storage", Paths.get(args[0]).toAbsolutePath().toString())
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
