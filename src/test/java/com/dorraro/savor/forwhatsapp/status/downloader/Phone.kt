package com.dorraro.savor.forwhatsapp.status.downloader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.dorraro.savor.forwhatsapp.status.downloader.activities.MainActivity

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the app as a user does: files on the phone's storage, MainActivity, taps. */
object Phone {
    val statuses get() = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
    val saved get() = File(Environment.getExternalStorageDirectory(), "MyStatusSaver")

    fun put(folder: File, vararg names: String) {
        folder.mkdirs()
        for (name in names) File(folder, name).writeText(name)
    }

    /** Each test is a new app process, whose FileProvider has not yet cached a storage folder. */
    fun start(): MainActivity {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun tap(view: View) {
        view.performClick()
        idle()
    }

    /** Glide decodes on its own threads: idles the main looper until [done], for a second at most. */
    fun waitFor(done: () -> Boolean) {
        repeat(50) {
            if (done()) return
            Thread.sleep(20)
            idle()
        }
        throw AssertionError("not done in time")
    }

    fun grid(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerViewThumbs)

    fun row(activity: Activity, position: Int): View =
        grid(activity).findViewHolderForAdapterPosition(position)!!.itemView

    /** The share that was last started: the ACTION_SEND inside the chooser. */
    fun shared(activity: Activity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    fun assertSent(send: Intent, type: String, file: File) {
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        // The receiving app gets a content Uri with leave to read it, and reads the file through it.
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val read = RuntimeEnvironment.getApplication().contentResolver.openInputStream(stream)!!
        assertEquals(file.readText(), read.reader().use { it.readText() })
    }

    /** The names that the shown grid lists, read through each row's share button. */
    fun listed(activity: Activity): List<String> = (0 until grid(activity).adapter!!.itemCount).map {
        tap(row(activity, it).findViewById(R.id.btnShareImage))
        File(shared(activity).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!).name
    }
}
