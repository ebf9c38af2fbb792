/*
 * Helpers for display strings and paths: they turn text with <b> markers into a Compose
 * AnnotatedString, round-trip strings through UTF-8 Base64, and map storage folder paths to
 * readable ones. getDisplayBackupFolderPath uses isInPrimaryStorage and getSdCardUuid to decide
 * which prefix to replace, while the other functions stand alone.
 */
package com.zalvono.pssd.util

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.zalvono.pssd.R
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

object StringUtil {
    fun parseSimpleBoldHtmlTag(source: String): AnnotatedString {
        return buildAnnotatedString {
            // Splitting on either tag makes every odd index the text between a <b> and the
            // following </b>. For "a<b>b</b>c" the parts are a, b and c, and only b is bold. Tags
            // are not paired, so a stray or nested tag just flips the alternation.
            source.split("<b>", "</b>").forEachIndexed { index, text ->
                if (index % 2 != 0) {
                    pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    append(text)
                    pop()
                } else {
                    append(text)
                }
            }
        }
    }

    /**
     * Encode an uri string to Base64 encoding.
     */
    fun encodeUriToBase64(uri: String): String =
        try {
            // Encodes the UTF-8 bytes, so decodeBase64ToUri returns the same string.
            Base64.getEncoder().encodeToString(uri.toByteArray(StandardCharsets.UTF_8))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            ""
        }

    /**
     * Inverse of encodeUriToBase64; the decoded bytes are read as UTF-8.
     */
    fun decodeBase64ToUri(base64String: String): String =
        try {
            // Decode the Base64 string to a byte array
            val decodedBytes = Base64.getDecoder().decode(base64String)

            // Convert the byte array back to a string
            String(decodedBytes, StandardCharsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            ""
        }

    fun isGifMimeType(mimeType: String): Boolean = mimeType == "image/gif"

    fun String.isInPrimaryStorage(): Boolean =
        this.startsWith("external_primary:")

    fun getSdCardUuid(context: Context, isLowercase: Boolean): Result<String> {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Only the first removable, mounted volume is used: if it has no UUID, the call fails
        // without checking the remaining volumes.
        for (volume in storageManager.storageVolumes) {
            if (volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED) {
                val uuid = volume.uuid
                return if (uuid == null) {
                    Result.failure(IllegalStateException("Unable to get UUID"))
                } else {
                    // Locale.ROOT keeps the lowercasing independent of the device language.
                    Result.success(if (isLowercase) uuid.lowercase(Locale.ROOT) else uuid)
                }
            }
        }
        return Result.failure(IOException("SD card not detected or not mounted"))
    }

    fun getDisplayBackupFolderPath(context: Context, folderPath: String): String {
        return if (folderPath.isInPrimaryStorage()) {
            folderPath.replace("external_primary:", "")
        } else {
            val uuid = getSdCardUuid(context, true).getOrNull() ?: ""
            val rootName = context.getString(R.string.str_volume_sdcard)
            // Only a path that starts with the card UUID has that UUID replaced by the localized
            // SD card label; any other path is returned as is.
            if (folderPath.startsWith(uuid)) {
                folderPath.replaceFirst(uuid, rootName)
            } else {
                folderPath
            }
        }
    }

    fun convertProgressToPercentage(progress: Float): String {
        // Clamps to 0..1 first, then truncates: 0.456 gives 45%, 1.7 gives 100% and -0.2 gives 0%.
        val coercedProgress = progress.coerceIn(0f, 1f)
        val percentage = (coercedProgress * 100).toInt()
        return "$percentage%"
    }

}
