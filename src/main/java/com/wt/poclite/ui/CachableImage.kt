package com.wt.poclite.ui

import android.graphics.Bitmap

/**
 * Image types that WebChatFragment serves to its WebView through Glide's cache, matched by the
 * lowercased URL's file extension.
 */
enum class CachableImage(private val extensions: Array<String>, private val mimeType: String, private val compressFormat: Bitmap.CompressFormat) {
    JPEG(arrayOf(".jpg", ".jpeg"), "image/jpeg", Bitmap.CompressFormat.JPEG),
    PNG(arrayOf(".png"), "image/png", Bitmap.CompressFormat.PNG);

    fun getMimeType(): String = mimeType

    fun getCompressFormat(): Bitmap.CompressFormat = compressFormat

    companion object {
        fun getMatchingImage(url: String): CachableImage? {
            return entries.firstOrNull { image -> image.extensions.any { url.endsWith(it) } }
        }
    }
}
