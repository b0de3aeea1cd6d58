/*
 * Lists video statuses from the WhatsApp statuses folder in a three-column grid, and offers a
 * popup menu to bulk-copy statuses into a MyStatusSaver folder or to empty that folder. setUpList
 * runs on every resume. It refills the shared videoFiles list of names and builds a fresh adapter
 * over it, and refresh clears the current adapter before doing the same. The menu's save actions
 * run on background threads and report back through postToast, which hops to the UI thread. Delete
 * runs on the UI thread and refreshes the grid itself. The refresh and menu buttons belong to the
 * host activity.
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
import com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter.StatusVideoAdapter

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

/**
 * Inflates fragment_files, which must contain recyclerViewThumbs and progressBar, since setUpList
 * looks both up with requireView.
 */
class VideosFragment: Fragment(R.layout.fragment_files) {
    /**
     * Holds bare file names, not paths; the adapter gets the folder path separately. The same list
     * instance is cleared and refilled on each setUpList.
     */
    private val videoFiles = ArrayList<String>()
    /**
     * Stays null until the first setUpList in onResume, and refresh dereferences it with !!, so
     * refresh assumes onResume has already run.
     */
    private var videosAdapter: StatusVideoAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These buttons are looked up through the activity, not this fragment's view.
        activity!!.findViewById<ImageView>(R.id.btnRefresh).setOnClickListener {
            refresh()
        }

        activity!!.findViewById<TextView>(R.id.btnMenu).setOnClickListener{
            showMenu(it)
        }
    }

    private fun showMenu(v: View) {
        // Built from MenuBuilder and MenuPopupHelper rather than PopupMenu so that
        // setForceShowIcon can make the item icons show.
        val popup = MenuBuilder(activity)
        val inflater = MenuInflater(activity)
        inflater.inflate(R.menu.item_menu, popup)
        val menuHelper = MenuPopupHelper(activity!!, popup, v)
        menuHelper.setForceShowIcon(true)

        popup.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when (item.itemId) {
                    // The saves copy off the UI thread, so many or large files don't freeze the app.
                    R.id.saveAllStatuses -> {
                        Thread { saveAllStatuses() }.start()
                        true
                    }
                    R.id.saveAllImages -> {
                        Thread { saveAllImages() }.start()
                        true
                    }
                    R.id.saveAllVideos -> {
                        Thread { saveAllVideos() }.start()
                        true
                    }

                    // Runs on the UI thread, which deleteAllFiles needs because it shows a toast
                    // and calls refresh directly.
                    R.id.deleteAllSaved -> {
                        deleteAllFiles()
                        true
                    }

                    else -> {
                        // Returning false leaves any other item unhandled here.
                        false
                    }
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {

            }

        })

        menuHelper.show()
    }

    private fun deleteAllFiles() {
        // This is the same folder the save methods copy into. If it is missing or unreadable,
        // listFiles gives null, so nothing is deleted and no toast or refresh follows.
        val path = Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/"
        val directory = File(path)
        //Get all files from directory
        val files = directory.listFiles()
        if (files != null) {
            for (i in files.indices) {
                Log.e("**", "fileDeleted : " + files[i].name)
                // The result of delete() is ignored, and a subfolder that still holds files is not
                // removed; the toast then says that some files were not deleted.
                files[i].delete()
            }
            // The message is built from the directory after the deletes, so it reflects what
            // actually remains.
            Toast.makeText(activity, HelperMethods.deleteAllMessage(directory), Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun saveAllImages() {
        val path =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)
        //Get all files from directory
        val files = directory.listFiles()
        if (files != null) {
            // The try wraps the whole loop, so one failed copy skips the remaining files, and a
            // failure toast shows instead of "Images Saved".
            try {
                for (i in files.indices) {
                    Log.e("**", "all save : " + files[i].name)
                    // The copy keeps the source name. A status saved once already exists here, so
                    // saving twice copies nothing the second time.
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + files[i].name
                    )
                    // Only name-based image matches are copied, so videos and other files in the
                    // statuses folder are left alone.
                    if (HelperMethods.isImage(files[i].name) && !destFile.exists()) {
                        FileUtils.copyFile(files[i], destFile)
                    }
                }
                postToast("Images Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postToast("Saving failed")
            }
        }

    }

    private fun saveAllVideos() {
        val path =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)
        val files = directory.listFiles()
        if (files != null) {
            try {
                for (i in files.indices) {
                    Log.e("**", "all save : " + files[i].name)
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + files[i].name
                    )
                    // Same loop as saveAllImages but filtered on video names. Both write to one
                    // folder, so an image and a video never collide unless their names match.
                    if (HelperMethods.isVideo(files[i].name) && !destFile.exists()) {
                        FileUtils.copyFile(files[i], destFile)
                    }
                }
                postToast("Videos Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postToast("Saving failed")
            }
        }
    }

    private fun saveAllStatuses() {
        val path =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)
        //Get all files from directory
        val files = directory.listFiles()
        if (files != null) {
            try {
                for (i in files.indices) {
                    Log.e("**", "all save : " + files[i].name)
                    val destFile = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + files[i].name
                    )
                    // Copies anything that passes either check, so this does the work of both
                    // saveAllImages and saveAllVideos in one pass.
                    if (HelperMethods.isVideo(files[i].name)||HelperMethods.isImage(files[i].name)) {
                        if (!destFile.exists()) {
                            FileUtils.copyFile(files[i], destFile)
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
        // activity?. skips the toast once the fragment is detached. isAdded is checked again
        // inside the posted block because the fragment can detach between posting and running.
        activity?.runOnUiThread { if (isAdded) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume makes statuses that arrived while the app was in the
        // background show up.
        setUpList()
    }

    private fun refresh(){
        // Empties the old adapter's data first, then setUpList swaps in a new adapter built from a
        // fresh scan.
        videosAdapter!!.updateData(ArrayList())
        setUpList()
    }

    private fun setUpList() {
        videoFiles.clear()
        val path =
            Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)
        // list() returns names only. It returns null if the folder is missing, which leaves an
        // empty grid, but the progress bar is still hidden below.
        val files = directory.list()
        if (files != null) {
            for (i in files.indices) {
                // Keeps only names that HelperMethods.isVideo accepts; images in the same folder
                // belong to another tab.
                if (HelperMethods.isVideo(files[i])) {
                    videoFiles.add(files[i])
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager =
            LinearLayoutManager(activity)
        val gridLayoutManager = GridLayoutManager(activity, 3)
        videosAdapter =
            StatusVideoAdapter(videoFiles, directory.absolutePath, activity!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).adapter =
            videosAdapter
        // This grid replaces the linear manager set above, so the three-column layout is the one
        // in effect.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager =
            gridLayoutManager
        videosAdapter!!.notifyDataSetChanged()
        // Hiding the progress bar happens after every scan, even an empty one.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
}
