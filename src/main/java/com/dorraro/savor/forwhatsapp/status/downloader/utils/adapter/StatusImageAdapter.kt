/*
 * Shows status images from the folder at path and lets the user save or share each one, either
 * from its row or from a full-screen preview dialog. Saving copies the file, under its own name,
 * into a folder beneath the external storage root; sharing sends it to the system chooser as a
 * content Uri. Delete is hidden everywhere, so this adapter never changes the folder, and its list
 * changes only through updateData.
 */
package com.dorraro.savor.forwhatsapp.status.downloader.utils.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorraro.savor.forwhatsapp.status.downloader.R
import com.dorraro.savor.forwhatsapp.status.downloader.utils.HelperMethods

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class StatusImageAdapter(
    private val context: Context,
    private val images: ArrayList<String>,
    private val path: String
) :
    RecyclerView.Adapter<StatusImageAdapter.MyViewHolder>() {

    /**
     * Looks up the four views once per inflated row so that binding does no further searches.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView
        val btnSave: ImageView
        val btnShare: ImageView
        val btnDelete: ImageView


        init {
            imageView = view.findViewById(R.id.imgThumb)
            btnSave = view.findViewById(R.id.btnSaveImage)
            btnShare = view.findViewById(R.id.btnShareImage)
            btnDelete = view.findViewById(R.id.btnDeleteImage)

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_image_layout, viewGroup, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        // The full path is folder plus "/" plus name, for example "/s/Statuses" and "x.jpg" give
        // "/s/Statuses/x.jpg".
        Glide.with(context).load(path + "/" + images[position]).into(myViewHolder.imageView)
        // Listeners capture the bind-time position. The list changes only through updateData, which
        // rebinds every row.
        myViewHolder.btnSave.setOnClickListener { saveImage(path + "/" + images[position]) }
        myViewHolder.btnShare.setOnClickListener { shareImage(path + "/" + images[position]) }
        // The row layout is shared with SavedStatusAdapter, which uses this delete button; here it
        // is always hidden.
        myViewHolder.btnDelete.visibility = View.GONE
        myViewHolder.imageView.setOnClickListener {
            showDisplayDialog(
                context, "$path/${images[position]}"
            )

        }

    }

    private fun shareImage(path: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        // The file goes out as a content Uri that the receiving app may read, and the chooser lists
        // apps accepting any image type.
        share.putExtra(Intent.EXTRA_STREAM, HelperMethods.contentUri(context, path))
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, "Share Image"))
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Both actions dismiss the dialog after they run. Saving gives no visible result, and share
     * hands off to the chooser.
     */
    private fun showDisplayDialog(context: Context, imagePath: String) {
        val displayDialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        displayDialog.setContentView(R.layout.dialog_display)
        displayDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        displayDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        displayDialog.setCanceledOnTouchOutside(true)
        displayDialog.setCancelable(true)
        val btnSave: ImageView = displayDialog.findViewById(R.id.btnSaveDialog)
        val btnShare: ImageView = displayDialog.findViewById(R.id.btnShareDialog)
        val btnDelete: ImageView = displayDialog.findViewById(R.id.btnDeleteDialog)
        val selectedImg: ImageView = displayDialog.findViewById(R.id.selectedImg)
        Glide.with(context).load(imagePath).into(selectedImg)
        btnSave.setOnClickListener {
            saveImage(imagePath)
            displayDialog.dismiss()
        }
        btnShare.setOnClickListener {
            shareImage(imagePath)
            displayDialog.dismiss()
        }
        // No delete is offered for these files, only save and share.
        btnDelete.visibility=View.GONE
        displayDialog.show()
    }

    /**
     * Refills the same list object the adapter was given, so a caller holding that list sees the
     * new contents too.
     */
    fun updateData(viewModels: ArrayList<String>) {
        images.clear()
        images.addAll(viewModels)
        notifyDataSetChanged()
    }

    /**
     * For source "/s/Statuses/x.jpg" the destination is "<external root>/MyStatusSaver/x.jpg". Any
     * existing file with that name is overwritten.
     */
    private fun saveImage(source: String) {
        val sourceFile = File(source)
        val destinationFile =
            File(Environment.getExternalStorageDirectory().absolutePath + "/MyStatusSaver/" + sourceFile.name)
        try {
            // FileUtils.copyFile creates the destination folder if it is missing. On an
            // IOException the stack trace is printed and the user gets no message.
            FileUtils.copyFile(sourceFile, destinationFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
