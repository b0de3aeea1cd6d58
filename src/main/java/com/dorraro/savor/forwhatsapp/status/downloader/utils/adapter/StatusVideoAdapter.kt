/*
 * Lists status videos found under one folder as a grid of thumbnails, each with save and share
 * buttons, and opens a tapped video in a full-screen player dialog. Every action builds the full
 * path by joining the folder path with the stored file name, then hands it to saveVideo,
 * shareVideo or the dialog. Saving copies the file into a folder under external storage, and
 * sharing passes a content URI to a chooser. The delete buttons in both the row layout and the
 * dialog are always hidden here.
 */
package com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorraro.savor.forwhatsapp.status.downloader.R
import com.dorraro.savor.forwhatsapp.status.downloader.utils.HelperMethods

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

/**
 * videos holds bare file names that are joined with path. The adapter changes this list object in
 * place, so the caller's list changes too.
 */
class StatusVideoAdapter(private val videos: ArrayList<String>, private val path: String, private val context: Context) :
    RecyclerView.Adapter<StatusVideoAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {

        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_image_layout, viewGroup, false)
        return MyViewHolder(view)
    }

    /**
     * Each binding shows the play overlay and wires the row's buttons to the file at this
     * position. For example, path "/s" and name "v.mp4" give "/s/v.mp4" for the thumbnail, save,
     * share and the dialog.
     */
    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.imgPlay.visibility = View.VISIBLE
        // Glide is given the video file path and draws its decoded preview into the thumbnail.
        Glide.with(context).load("$path/${videos[position]}")
            .into(myViewHolder.imgThumb)
        myViewHolder.btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideo("$path/${videos[position]}")
            }
        })
        myViewHolder.btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shareVideo("$path/${videos[position]}")
            }
        })
        myViewHolder.btnDelete.visibility = View.GONE
        myViewHolder.imgThumb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showVideoDisplayDialog(context, "$path/${videos[position]}")
            }
        })
    }

    /**
     * HelperMethods.contentUri turns the file path into a URI for the share extra. The read-grant
     * flag lets the receiving app open that URI.
     */
    private fun shareVideo(path: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, HelperMethods.contentUri(context, path))
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(
            Intent.createChooser(
                shareIntent,
                "Share Video"
            )
        )
    }

    override fun getItemCount(): Int {

        return videos.size
    }


    /**
     * Clears the list and refills it, so callers must pass a separate list object.
     * notifyDataSetChanged then rebinds every row.
     */
    fun updateData(viewModels: ArrayList<String>) {
        videos.clear()
        videos.addAll(viewModels)
        notifyDataSetChanged()
    }


    /**
     * The dialog uses a full-screen theme and can be dismissed by the back key or a touch outside.
     * The window is stretched to match the screen with a transparent background.
     */
    private fun showVideoDisplayDialog(context: Context, videoPath: String) {
        val displayDialog = Dialog(
            context,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
        displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        displayDialog.setContentView(R.layout.dialog_display_video)

        displayDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        displayDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        displayDialog.setCanceledOnTouchOutside(true)
        displayDialog.setCancelable(true)

        val saveButton = displayDialog.findViewById<ImageView>(R.id.btnSaveVideoDialog)
        val shareButton = displayDialog.findViewById<ImageView>(R.id.btnShareVideoDialog)
        val deleteButton = displayDialog.findViewById<ImageView>(R.id.btnDeleteVideoDialog)
        val selectedVideo = displayDialog.findViewById<VideoView>(R.id.selectedVideo)

        val uri = Uri.parse(videoPath)
        selectedVideo.setVideoURI(uri)
        val mediaController = MediaController(context)
        // A timeout of 0 keeps the controller showing until it is hidden.
        mediaController.show(0)
        selectedVideo.setMediaController(mediaController)
        // The controller is set to full width and placed at the bottom of the frame that holds the
        // video.
        val params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM
        mediaController.layoutParams = params
        // Move the controller into the dialog's frame so it is anchored at the bottom of the video
        (mediaController.parent as ViewGroup).removeView(mediaController)
        val flVideo = displayDialog.findViewById<FrameLayout>(R.id.frameVideo)
        flVideo.addView(mediaController)
        // Both dialog actions reuse the adapter's save and share methods, then close the dialog.
        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveVideo(videoPath)
                displayDialog.dismiss()
            }
        })
        shareButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shareVideo(videoPath)
                displayDialog.dismiss()
            }
        })
        deleteButton.visibility = View.GONE
        displayDialog.show()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgThumb: ImageView = itemView.findViewById(R.id.imgThumb)
        val imgPlay: ImageView = itemView.findViewById(R.id.imgPlay)
        val btnSave: ImageView = itemView.findViewById(R.id.btnSaveImage)
        val btnShare: ImageView = itemView.findViewById(R.id.btnShareImage)
        val btnDelete: ImageView = itemView.findViewById(R.id.btnDeleteImage)
    }


    /**
     * Copies the file under its own name into MyStatusSaver in external storage, so "/s/v.mp4"
     * becomes ".../MyStatusSaver/v.mp4". An IOException is only printed, and the user sees no
     * message either way.
     */
    private fun saveVideo(source: String) {

        val sourceFile = File(source)
        val destinationFile =
            File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + sourceFile.name)
        try {
            FileUtils.copyFile(sourceFile, destinationFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
