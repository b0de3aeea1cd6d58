/*
 * Lists the files in the MyStatusSaver folder on external storage as a three-column grid, and
 * offers a popup menu that copies status media into that folder or empties it. The copy actions
 * run on background threads: each scans the WhatsApp .Statuses folder, copies the matching files
 * not already saved, and passes a message to postResult, which shows a toast and rebuilds the list
 * on the UI thread. Deletion runs on the UI thread and rebuilds the list itself. setUpList is the
 * one place that reads the folder and builds a fresh adapter, and onResume, refresh and every menu
 * action end there.
 */
package com.dorraro.savor.forwhatsapp.status.downloader.fragments

import android.annotation.SuppressLint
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
import com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter.SavedStatusAdapter

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class SavedFragment : Fragment(R.layout.fragment_files) {

    /**
     * Replaced by a new instance on every setUpList call, so it is null until the first one, which
     * onResume triggers.
     */
    private var savedStatusAdapter: SavedStatusAdapter? = null
    /**
     * Cleared and refilled from the saved folder on each rebuild; the same list instance goes to
     * every new adapter.
     */
    private val filesList = ArrayList<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh and menu buttons belong to the hosting activity's layout, not this
        // fragment's view, so they are looked up through the activity.
        activity!!.findViewById<ImageView>(R.id.btnRefresh).setOnClickListener { refresh() }
        activity!!.findViewById<TextView>(R.id.btnMenu).setOnClickListener { showMenu(it) }
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted AppCompat classes; using them directly lets
     * setForceShowIcon draw icons beside the popup items.
     */
    @SuppressLint("RestrictedApi")
    private fun showMenu(v: View) {
        val popup = MenuBuilder(activity)
        val inflater = MenuInflater(activity)
        inflater.inflate(R.menu.item_menu, popup)
        val menuHelper = MenuPopupHelper(activity!!, popup, v)
        menuHelper.setForceShowIcon(true)
        popup.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {

                // Returning true marks a known item as handled; any other id returns false so it
                // is not consumed.
                return when (item.itemId) {
                    // The saves copy off the UI thread, so many or large files don't freeze the app.
                    R.id.saveAllImages -> {
                        Thread { saveAllImages() }.start()
                        true
                    }
                    R.id.deleteAllSaved -> {
                        deleteAllFiles()
                        true
                    }
                    R.id.saveAllVideos -> {
                        Thread { saveAllVideos() }.start()
                        true
                    }
                    R.id.saveAllStatuses -> {
                        Thread { saveAllStatuses() }.start()
                        true
                    }
                    else -> false
                }

            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })

        menuHelper.show()
    }

    /**
     * Removes each direct entry of the saved folder on the calling thread. If the folder is
     * missing or unreadable, listFiles returns null and nothing happens, with no toast and no
     * rebuild.
     */
    private fun deleteAllFiles() {
        //Creating the instance of File
        val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/")
        //getting the list of files from the directory
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                // deleting the files
                Log.e("**", "fileDeleted : ${file.name}")
                file.delete()
            }
            Toast.makeText(activity, HelperMethods.deleteAllMessage(directory), Toast.LENGTH_SHORT).show()
            // Reloads the grid so the deleted files vanish right away.
            setUpList()
        }
    }

    /**
     * Runs on a worker thread started from the menu, so it must not touch views directly; results
     * go through postResult.
     */
    private fun saveAllImages() {
        //Creating the instance of File
        val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/")
        //getting the list of files from the directory
        val files = directory.listFiles()
        if (files != null) {
            // One IOException stops the loop, so later files are not copied; a failure toast shows
            // and the list is reloaded.
            try {
                for (file in files) {
                    Log.e("**", "all save : ${file.name}")
                    // The copy keeps the source file name, so a status saved twice maps to the
                    // same destination path.
                    val destFile = File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + file.name)
                    // Files whose name already exists in the saved folder are skipped. For
                    // example, if a.jpg was saved before, it is left as is rather than copied
                    // again.
                    if (HelperMethods.isImage(file.name) && !destFile.exists()) {
                        FileUtils.copyFile(
                                file,
                                destFile
                        )
                    }
                }
                postResult("Images Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postResult("Saving failed")
            }
        }
    }

    /**
     * Same flow as saveAllImages, but it keeps only names that HelperMethods.isVideo accepts.
     */
    private fun saveAllVideos() {
        //Creating the instance of File
        val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/")
        //getting the list of files from the directory
        val files = directory.listFiles()
        if (files != null) {
            try {
                for (file in files) {
                    Log.e("**", "all save : ${file.name}")
                    val destFile = File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + file.name)
                    if (HelperMethods.isVideo(file.name) && !destFile.exists()) {
                        FileUtils.copyFile(
                                file,
                                destFile
                        )
                    }
                }
                postResult("Videos Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postResult("Saving failed")
            }
        }
    }

    /**
     * Copies any file accepted as either video or image, so one pass does what both single-type
     * saves do together.
     */
    private fun saveAllStatuses() {
        //Creating the instance of File
        val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/WhatsApp/Media/.Statuses/")
        //getting the list of files from the directory
        val files = directory.listFiles()
        if (files != null) {
            try {
                for (file in files) {
                    Log.e("**", "all save : ${file.name}")
                    val destFile = File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + file.name)
                    if ((HelperMethods.isVideo(file.name) || HelperMethods.isImage(file.name)) && !destFile.exists()) {
                        FileUtils.copyFile(
                                file,
                                destFile
                        )
                    }
                }
                postResult("Statuses Saved")
            } catch (e: IOException) {
                e.printStackTrace()
                postResult("Saving failed")
            }
        }
    }

    /** Shows a save's result from its thread and reloads the list, while this tab is still shown. */
    private fun postResult(message: String) {
        // If the fragment has left its activity while the copy ran, activity is null and no result
        // is shown.
        activity?.runOnUiThread {
            // Checked again on the UI thread, because the fragment can be detached between posting
            // and running; setUpList needs a live view.
            if (isAdded) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                setUpList()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setUpList()
    }

    private fun refresh() {
        // Empties the current grid before the folder is read again; setUpList then installs a new
        // adapter.
        savedStatusAdapter!!.updateData(ArrayList())
        setUpList()
    }

    /**
     * Must run on the UI thread while the view exists, since requireView throws otherwise.
     */
    private fun setUpList() {

        filesList.clear()
        //Creating the instance of File

        val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/")
        // list() returns null when the folder does not exist yet, which leaves filesList empty and
        // the grid blank.
        directory.list()?.forEach {
            filesList.add(it)
        }

        // Overwritten by the grid manager below, so the grid is the layout that takes effect.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager = LinearLayoutManager(activity)
        val columns = 3
        val gridLayoutManager = GridLayoutManager(activity, columns)

        savedStatusAdapter = SavedStatusAdapter(
                activity!!, filesList,
                directory.absolutePath
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).adapter = savedStatusAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewThumbs).layoutManager = gridLayoutManager
        // Hides the loading spinner once the first list is in place; later calls leave it hidden.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

}
