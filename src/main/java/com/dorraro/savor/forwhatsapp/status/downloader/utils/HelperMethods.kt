package com.dorraro.savor.forwhatsapp.status.downloader.utils

object HelperMethods {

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
