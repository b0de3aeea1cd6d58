/*
 * Shows the image files from a status folder on external storage as a three-column thumbnail grid,
 * and offers a popup menu that copies images, videos or both from that folder into a MyStatusSaver
 * folder, or empties that folder. setUpList rebuilds the list from disk on every resume and on
 * refresh. Each rebuild creates a fresh StatusImageAdapter over the shared imageFiles list. Bulk
 * saves run on plain threads and report back through postToast, which hops to the UI thread. The
 * delete runs on the calling thread and then refreshes the grid.
 */
package com.dorraro.savor.forwhatsapp.status.downloader.fragments

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorraro.savor.forwhatsapp.status.downloader.R
import com.dorraro.savor.forwhatsapp.status.downloader.utils.HelperMethods
import com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter.StatusImageAdapter

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class ImagesFragment : Fragment(R.layout.fragment_files) {

    /**
     * Replaced by a new instance on each setUpList call and null until the first onResume, so
     * refresh depends on onResume having run first.
     */
    private var statusImageAdapter: StatusImageAdapter? = null
    /**
     * Holds bare file names, not paths. setUpList clears and refills this same list in place, so
     * every adapter it creates is handed the same object.
     */
    private val imageFiles = ArrayList<String>()


    /**
     * The refresh and menu buttons are looked up on the host activity rather than on this
     * fragment's view, so the activity's layout must contain btnRefresh and btnMenu.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.findViewById<ImageView>(R.id.btnRefresh).setOnClickListener {
            refresh()
        }
        activity!!.findViewById<TextView>(R.id.btnMenu).setOnClickListener {
           this.showMenu(it)
        }
    }

    private fun showMenu(v: View) {


        // Built from MenuBuilder and MenuPopupHelper so that setForceShowIcon can show item icons.
        // The callback returns true for the four handled ids and false for any other.
        val popup = MenuBuilder(activity)
        MenuInflater(activity).inflate(R.menu.item_menu, popup)
        val helper = MenuPopupHelper(activity!!, popup, v)
        helper.setForceShowIcon(true)
        popup.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                when (item.itemId) {
                    // The saves copy off the UI thread, so many or large files don't freeze the app.
                    R.id.saveAllStatuses -> {
                        Thread { saveAllStatuses() }.start()
                        return true
                    }
                    R.id.saveAllImages -> {
                        Thread { saveAllImages() }.start()
                        return true
                    }
                    R.id.saveAllVideos -> {
                        Thread { saveAllVideos() }.start()
                        return true
                    }
                    R.id.deleteAllSaved -> {
                        // Unlike the saves, this runs on the UI thread, which it needs because it
                        // ends by calling refresh, and refresh touches views.
                        deleteAllFiles()
                        return true
                    }
                    else -> return false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
        helper.show()


    }

    /**
     * Deletes each direct entry of the save folder. A null listing, for a missing or unreadable
     * folder, does nothing at all, with no toast and no refresh. File.delete returns false instead
     * of throwing, so an entry it cannot remove, such as a non-empty subfolder, is passed over
     * without notice.
     */
    private fun deleteAllFiles() {
        val rootPath =
            Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/"
        val all = File(rootPath).listFiles()
        if (all != null) {
            for (file in all) {
                Log.e("**", "fileDeleted : " + file.name)
                file.delete()
            }

            // The message helper receives the folder after the delete loop has finished.
            Toast.makeText(activity, HelperMethods.deleteAllMessage(File(rootPath)), Toast.LENGTH_SHORT).show()
            refresh()
        }
    }


    /**
     * Copies each source file that isImage accepts into the save folder under the same name. If a
     * file of that name already exists, it is kept and the source is not copied again, so a repeat
     * run adds only new files. A null listing ends the method with no toast.
     */
    private fun saveAllImages() {
        val rootPath =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val files = File(rootPath).listFiles()
        if (files != null) {
            // One IOException ends the whole loop: files copied before it stay, the rest are
            // skipped, and a failure toast is shown.
            try {
                for (f in files) {
                    Log.e("**", "all save : " + f.name)
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" +
                                f.name
                    )
                    if (HelperMethods.isImage(f.name)) {
                        if (destFile.exists()) {
                            continue
                        } else {
                            FileUtils.copyFile(f, destFile)
                        }

                    }
                }
                postToast("Images Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postToast("Saving failed")
            }
        }
    }

    /**
     * Same copy loop as saveAllImages, filtered by isVideo. A name that already exists in the save
     * folder is never overwritten, even if its content differs.
     */
    private fun saveAllVideos() {
        val rootPath =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val files = File(rootPath).listFiles()
        if (files != null) {
            try {
                for (f in files) {
                    Log.e("**", "all save : " + f.name)
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" +
                                f.name
                    )
                    if (HelperMethods.isVideo(f.name)) {
                        if (destFile.exists()) {
                            continue
                        } else {
                            FileUtils.copyFile(f, destFile)
                        }
                    }
                }
                postToast("Videos Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postToast("Saving failed")
            }
        }
    }

    /**
     * Accepts a file when either isVideo or isImage matches, so one pass covers both kinds. Names
     * matching neither are skipped.
     */
    private fun saveAllStatuses() {
        val rootPath =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val files = File(rootPath).listFiles()
        if (files != null) {
            try {
                for (f in files) {
                    Log.e("**", "all save : " + f.name)
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" +
                                f.name
                    )

                    if (HelperMethods.isVideo(f.name) || HelperMethods.isImage(f.name)) {
                        if (destFile.exists()) {
                            continue
                        } else {
                            FileUtils.copyFile(f, destFile)
                        }
                    }
                }
                postToast("Statuses Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postToast("Saving failed")
            }
        }
    }

    /** Shows a save's result from its thread, while this tab is still shown. */
    private fun postToast(message: String) {
        // activity is read on the save thread, and if it is already null the message is dropped.
        // isAdded is checked again on the UI thread because the fragment may detach between
        // posting and running.
        activity?.runOnUiThread { if (isAdded) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Rebuilds on every resume, so files added or removed while the user was away show up on
     * return.
     */
    override fun onResume() {
        super.onResume()
        setUpList()
    }

    private fun refresh() {
        // Gives the current adapter an empty list before setUpList replaces it with a new adapter.
        statusImageAdapter!!.updateData(ArrayList())
        setUpList()
    }

    private fun setUpList() {
        imageFiles.clear()
        val targetPath =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val targetDirectory = File(targetPath)
        // list() returns bare names, or null when the folder is missing or unreadable, which
        // leaves imageFiles empty and the grid blank.
        val files = targetDirectory.list()
        if (files != null) {
            for (name in files) {
                if (HelperMethods.isImage(name)) {
                    imageFiles.add(name)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager =
            LinearLayoutManager(activity)
        // With 3 columns, 7 images fill two full rows plus one cell of a third row.
        val numberOfColumns = 3
        val gridLayoutManager = GridLayoutManager(activity, numberOfColumns)
        statusImageAdapter = StatusImageAdapter(
            activity!!,
            imageFiles,
            targetDirectory.absolutePath
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).adapter = statusImageAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager =
            gridLayoutManager
        statusImageAdapter!!.notifyDataSetChanged()
        // Hidden whether or not any images were found, so an empty grid does not keep spinning.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
}
