/*
 * Answers file-type questions from a file name: which icon to show, the MIME type, and whether it
 * is an image, video or APK or should open in another app. Icon and thumbnail answers come from
 * BeeFileIcon, MIME types from the platform MimeTypeMap, and the suffix checks from private lists
 * in the companion. The class keeps no state, so its methods can be called in any order.
 */
package com.zalvono.pssd.datasource.repo

import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.zalvono.pssd.extension.endsWith
import com.zalvono.pssd.ui.common.PSFile
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.bee.fileicon.BeeFileIcon
import java.io.File

open class FileHelperRepository {

    fun getIconResIdByFileName(fileName: String): Int = BeeFileIcon.byFileName(
        fileName
    ).resourceId

    val folderResourceId: Int get() = BeeFileIcon.folder().resourceId

    /**
     * Any exception while reading or looking up the extension ends in the generic binary type, and
     * so does an extension the map does not know. This method therefore never returns null.
     */
    fun getMimeTypeByFileName(name: String): String {
        val mimeType = try {
            val extension = Utils.getFileExtension(name)
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } catch (e: Throwable) {
            null
        }
        return mimeType ?: MIMETYPE_GENERAL_BIN
    }

    fun getResultType(psFile: PSFile): String {
        val type =
            getMimeTypeByFileName(psFile.item.exportName)
        // Only an empty type falls back to the wildcard, because the type from above is never
        // null.
        return if (TextUtils.isEmpty(type)) MIMETYPE_ALL else type
    }

    fun isShowThumbnail(name: String): Boolean {
        val beeFileIcon = BeeFileIcon.byFileName(name)
        // Uses an identity comparison, so this is true only when byFileName returns the very image
        // or video instance.
        return beeFileIcon === BeeFileIcon.image || beeFileIcon === BeeFileIcon.video
    }

    fun isImage(name: String): Boolean {
        // Matching ignores case. Some suffixes, such as .psd and .ptx, are also in the third-party
        // list, so both checks can be true for the same name.
        return name.endsWith(IMAGE_EXTENSION_LIST, ignoreCase = true)
    }

    fun isVideo(name: String): Boolean {
        return name.endsWith(VIDEO_EXTENSION_LIST, ignoreCase = true)
    }

    fun isApk(name: String): Boolean {
        // Ignores case, so Setup.APK counts as an APK.
        return name.endsWith(EXTENSION_APK, ignoreCase = true)
    }

    fun shouldOpenWithThirdPartyApp(name: String): Boolean {
        return name.endsWith(OPEN_WITH_THIRD_PARTY_APP_WHITE_LIST, ignoreCase = true)
    }

    fun getCreateTime(): Long {
        // Seconds since the epoch. Integer division drops the milliseconds, so 1700000000999
        // becomes 1700000000.
        return System.currentTimeMillis() / 1000L
    }

    fun deleteRecursively(directoryFile: File): Boolean {
        // Keeps going after a failed delete and returns false if anything remains, so a false
        // result can leave a partly deleted tree.
        return directoryFile.deleteRecursively()
    }

    companion object {
        private const val MIMETYPE_ALL = "*/*"
        private const val MIMETYPE_GENERAL_BIN = "application/octet-stream"
        private const val EXTENSION_APK = ".apk"

        private val OPEN_WITH_THIRD_PARTY_APP_WHITE_LIST = listOf(
            ".m2t",
            ".mpg",
            ".mts",
            ".ts",
            ".k25",
            ".ptx",
            ".ufo",
            ".psd"
        )
        private val IMAGE_EXTENSION_LIST = listOf(
            ".3fr",
            ".arw",
            ".bmp",
            ".cr2",
            ".crw",
            ".dcr",
            ".dng",
            ".erf",
            ".gif",
            ".heic",
            ".heif",
            ".ico",
            ".jpe",
            ".jpeg",
            ".jpg",
            ".k25",
            ".kdc",
            ".mef",
            ".mos",
            ".mrw",
            ".nef",
            ".orf",
            ".pef",
            ".png",
            ".psd",
            ".ptx",
            ".raf",
            ".raw",
            ".rw2",
            ".sr2",
            ".srf",
            ".tif",
            ".tiff",
            ".ufo",
            ".x3f"
        )
        private val VIDEO_EXTENSION_LIST = listOf(
            ".3g2",
            ".3gp",
            ".asf",
            ".avi",
            ".dat",
            ".divx",
            ".dvr-ms",
            ".f4v",
            ".flv",
            ".ifo",
            ".iso",
            ".m2t",
            ".m2ts",
            ".m4v",
            ".mkv",
            ".mov",
            ".mp4",
            ".mpeg",
            ".mpg",
            ".mts",
            ".qt",
            ".rm",
            ".rmvb",
            ".swf",
            ".tp",
            ".trp",
            ".ts",
            ".vdr",
            ".vob",
            ".wmv",
            ".xvid"
        )
    }
}
