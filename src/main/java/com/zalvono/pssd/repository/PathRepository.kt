/*
 * Resolves directories in the app's private cache and files areas, creating them when missing.
 * getCacheFile nests files under download_cache by fileID then versionID, and getCacheFileUri
 * turns an existing one into a content Uri.
 */
package com.zalvono.pssd.repository

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 僅使用APP內部儲存空間（cache 與 files 目錄）
 */
class PathRepository(
    private val context: Context
) {
    /**
     * 取得快取檔案路徑，必要時建立 fileID/versionID 資料夾
     */
    fun getCacheFile(fileID: String, versionID: String, fileName: String): File {
        var path: String
        val separator = File.separator
        // For example fileID "a", versionID "1" and name "x.jpg" resolve to
        // <cacheDir>/download_cache/a/1/x.jpg.
        path = getDownloadCacheDirectoryFile().path + separator + fileID + separator + versionID
        val pathFile = File(path)
        if (!pathFile.exists())
            pathFile.mkdirs()
        // Only the folders are created; the file itself may not exist yet.
        return File(pathFile, fileName)
    }

    fun getDownloadCacheDirectoryFile(): File {
        val separator = File.separator
        val path: String = context.cacheDir.toString() + separator + "download_cache"
        val pathFile = File(path)
        if (!pathFile.exists())
            pathFile.mkdirs()
        return pathFile
    }

    /**
     * 取FileProvider Uri，檔案不存在時回傳 null
     */
    fun getCacheFileUri(fileID: String, versionID: String, fileName: String): Uri? {
        // This call creates the folders even when the method ends up returning null.
        val file = getCacheFile(fileID, versionID, fileName)
        return if (file.exists()) {
            FileProvider.getUriForFile(
                context,
                context.packageName.toString() + ".fileProvider",
                file
            )
        } else {
            null
        }
    }

    /**
     * 取 Glide 內建快取資料夾路徑
     */
    fun getGlideCacheDirectoryFile(): File {
        val separator = File.separator
        // Kept under filesDir, so the system's cache trimming does not remove it.
        val path: String = context.filesDir.toString() + separator + "glide_disk_cache"
        val pathFile = File(path)
        if (!pathFile.exists())
            pathFile.mkdirs()
        return pathFile
    }

}
