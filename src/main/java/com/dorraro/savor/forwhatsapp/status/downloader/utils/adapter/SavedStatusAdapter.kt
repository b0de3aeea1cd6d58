/*
 * Lists already-saved status files from the folder at path and lets the user share or delete them,
 * either from the row buttons or from a full-screen viewer dialog opened by tapping the thumbnail.
 * Each row's kind comes from its file extension: videos show a play overlay and open a dialog with
 * a VideoView, images open a dialog that loads the picture with Glide, and names matching neither
 * list only get the thumbnail load. Deleting removes the file from disk first, then drops its name
 * from savedModalList and notifies the RecyclerView, so the list and the folder stay aligned. The
 * save button is hidden in rows and dialogs alike.
 */
package com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorraro.savor.forwhatsapp.status.downloader.R
import com.dorraro.savor.forwhatsapp.status.downloader.utils.HelperMethods

import java.io.File

/**
 * Holds bare file names, not paths; each is joined to path with "/" before use. The list passed in
 * is mutated in place by updateData and by every delete, so the caller's list object changes too.
 */
class SavedStatusAdapter(
    private val context: Context,
    private val savedModalList: ArrayList<String>,
    private val path: String
) : RecyclerView.Adapter<SavedStatusAdapter.ViewHolder>() {

    /**
     * Clears and refills the same list object rather than replacing it, then rebinds every row.
     */
    fun updateData(viewModels: ArrayList<String>) {
        savedModalList.clear()
        savedModalList.addAll(viewModels)
        notifyDataSetChanged()
    }

    // create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // inflates the item_image_layout view
        // that is used to hold list item
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_image_layout, parent, false)

        return ViewHolder(view)
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For path "/s/Saved" and name "a.mp4" the full path is "/s/Saved/a.mp4"; the same string
        // is rebuilt for the type check and for every listener below.
        Glide.with(context).load(path + "/" + savedModalList[position]).into(holder.imgThumb)
        // The row layout is shared with StatusImageAdapter, which uses this button for saving;
        // here it is always hidden.
        holder.btnSaveSaved.visibility = View.GONE
        // The extension test is case-sensitive: "a.mp4" takes the video branch, "b.png" the image
        // branch, and "c.MP4" matches neither.
        if (HelperMethods.isVideo("$path/${savedModalList[position]}")) {
            holder.imgPlay.visibility = View.VISIBLE
            holder.btnShareSaved.setOnClickListener {
                shareFile("$path/${savedModalList[position]}")
            }
            holder.btnDeleteSaved.setOnClickListener {
                deleteFile("$path/${savedModalList[position]}")
                // Removal uses the holder's current position, looked up at click time, while the
                // file path above comes from the position captured at bind time.
                savedModalList.removeAt(holder.adapterPosition)
                notifyItemRemoved(holder.adapterPosition)
                // Rows after the removed one shift up by one, so their positions are refreshed
                // before the full rebind that follows.
                notifyItemRangeChanged(holder.adapterPosition, savedModalList.size)
                notifyDataSetChanged()
            }
            holder.imgThumb.setOnClickListener {
                // The position is read when the thumbnail is tapped and passed in so that a delete
                // from the dialog can remove the matching list entry.
                showVideoDisplayDialog(
                    context, "$path/${savedModalList[position]}",holder.adapterPosition
                )
            }
        } else if (HelperMethods.isImage("$path/${savedModalList[position]}")) {
            holder.imgPlay.visibility = View.GONE
            holder.btnShareSaved.setOnClickListener {
                shareFile("$path/${savedModalList[position]}")
            }
            holder.btnDeleteSaved.setOnClickListener {
                deleteFile("$path/${savedModalList[position]}")
                savedModalList.removeAt(holder.adapterPosition)
                notifyItemRemoved(holder.adapterPosition)
                notifyItemRangeChanged(holder.adapterPosition, savedModalList.size)
                notifyDataSetChanged()
            }
            holder.imgThumb.setOnClickListener {
                showDisplayDialog(
                    context, "$path/${savedModalList[position]}",holder.adapterPosition
                )
            }
        }

    }


    /**
     * The file is sent as a content Uri that the receiving app may read, with a wildcard MIME
     * type, so the chooser offers any app that accepts a stream.
     */
    private fun shareFile(path: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_STREAM, HelperMethods.contentUri(context, path))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share File"))
    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        return savedModalList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgThumb: ImageView = itemView.findViewById(R.id.imgThumb)
        val imgPlay: ImageView = itemView.findViewById(R.id.imgPlay)
        val btnDeleteSaved: ImageView = itemView.findViewById(R.id.btnDeleteImage)
        val btnSaveSaved: ImageView = itemView.findViewById(R.id.btnSaveImage)
        val btnShareSaved: ImageView = itemView.findViewById(R.id.btnShareImage)
    }

    /**
     * When the file is already missing, nothing is logged and no toast is shown.
     */
    private fun deleteFile(path: String) {
        val file = File(path)
        if (file.exists()) {
            Log.e("**", "fileDeleted : ${file.name}")
            file.delete()
            Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Opens a full-screen, transparent-backed dialog that plays videoPath. Share and delete both
     * dismiss it, and delete also updates the list through the position captured when the
     * thumbnail was tapped.
     */
    private fun showVideoDisplayDialog(context: Context, videoPath: String, position: Int) {
        val displayDialog =
            Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        displayDialog.setContentView(R.layout.dialog_display_video)
        displayDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        displayDialog.window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        displayDialog.setCanceledOnTouchOutside(true)
        displayDialog.setCancelable(true)
        val btnSave: ImageView = displayDialog.findViewById(R.id.btnSaveVideoDialog)
        btnSave.visibility = View.GONE
        val btnShare: ImageView = displayDialog.findViewById(R.id.btnShareVideoDialog)
        val btnDelete: ImageView = displayDialog.findViewById(R.id.btnDeleteVideoDialog)
        val mVideoView: VideoView = displayDialog.findViewById(R.id.selectedVideo)
        mVideoView.setVideoURI(Uri.parse(videoPath))
        val mediaController = MediaController(context)
        // A timeout of 0 keeps the controls on screen until they are hidden explicitly.
        mediaController.show(0)
        mVideoView.setMediaController(mediaController)
        // Full width and wrapped height with bottom gravity pin the controls to the bottom edge of
        // the video frame.
        val lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.BOTTOM
        mediaController.layoutParams = lp
        // move the controller into the dialog's video frame
        (mediaController.parent as ViewGroup).removeView(mediaController)
        val frameVideo: FrameLayout = displayDialog.findViewById(R.id.frameVideo)
        // addView throws if the controller still has a parent, so the removal just above must come
        // first.
        frameVideo.addView(mediaController)
        btnShare.setOnClickListener {
            shareFile(videoPath)
            displayDialog.dismiss()
        }
        btnDelete.setOnClickListener {
            deleteFile(videoPath)
            displayDialog.dismiss()
            // The bounds check skips the removal when the captured position no longer indexes the
            // list, for example after other rows were deleted while the dialog was open.
            if (position in savedModalList.indices) savedModalList.removeAt(position)
            notifyItemRemoved(position)
            notifyDataSetChanged()
        }
        displayDialog.show()
    }

    /**
     * Same flow as the video dialog but for a still image: Glide loads imagePath into the dialog's
     * ImageView, and the window wraps its height instead of filling the screen.
     */
    private fun showDisplayDialog(context: Context, imagePath: String, position: Int) {
        val displayDialog =
            Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        displayDialog.setContentView(R.layout.dialog_display)
        displayDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        displayDialog.window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        displayDialog.setCanceledOnTouchOutside(true)
        displayDialog.setCancelable(true)
        val btnSave: ImageView = displayDialog.findViewById(R.id.btnSaveDialog)
        btnSave.visibility = View.GONE
        val btnShare: ImageView = displayDialog.findViewById(R.id.btnShareDialog)
        val btnDelete: ImageView = displayDialog.findViewById(R.id.btnDeleteDialog)
        val selectedImg: ImageView = displayDialog.findViewById(R.id.selectedImg)
        Glide.with(context).load(imagePath).into(selectedImg)

        btnShare.setOnClickListener {
            shareFile(imagePath)
            displayDialog.dismiss()
        }
        btnDelete.setOnClickListener {
            deleteFile(imagePath)
            displayDialog.dismiss()
            // The same bounds guard as in the video dialog protects against a stale position.
            if (position in savedModalList.indices) savedModalList.removeAt(position)
            notifyItemRemoved(position)
            notifyDataSetChanged()
        }
        displayDialog.show()
    }

}
