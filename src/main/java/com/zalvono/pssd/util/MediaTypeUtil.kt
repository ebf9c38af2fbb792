package com.zalvono.pssd.util

import android.webkit.MimeTypeMap
import java.util.Locale

object MediaTypeUtil {

    /** Whether [source] (a file path or URI) with [extension] is a video, by the extension's MIME type. */
    fun isVideo(source: String, extension: String): Boolean =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.US))?.startsWith("video/") == true

    fun isHeic(name: String): Boolean = Utils.getFileExtension(name).equals("heic", ignoreCase = true)

    /** HEIC or HEIF: images the device can't convert online. */
    fun isHeif(name: String): Boolean = isHeic(name) || Utils.getFileExtension(name).equals("heif", ignoreCase = true)
}
