package com.dorraro.savor.forwhatsapp.status.downloader.utils

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

object HelperMethods {

    /** A content Uri for a file in shared storage, served by the manifest's FileProvider for shares. */
    fun contentUri(context: Context, path: String): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".provider", File(path))
    }

    /** The toast after deleting all saved files: "Deleted" only when nothing is left in [folder]. */
    fun deleteAllMessage(folder: File): String {
        return if (folder.list().isNullOrEmpty()) "Deleted" else "Some files were not deleted"
    }

    /**
     * Suffix match is case-sensitive, so "a.JPG" matches neither this nor isVideo.
     */
    fun isImage(file: String): Boolean {
        return file.endsWith(".jpg") || file.endsWith(".jpeg") || file.endsWith(".gif") || file.endsWith(
            ".png"
        ) || file.endsWith(
            ".webp"
        )
    }

    fun isVideo(file: String): Boolean {
        return file.endsWith(".mp4") || file.endsWith(".avi") || file.endsWith(".mkv")
    }
}
