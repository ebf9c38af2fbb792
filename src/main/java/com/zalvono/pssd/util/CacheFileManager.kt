/*
 * Hands out cache paths under the app cache directory through sub managers that can each clear
 * their own area. DocumentProvider, the only one registered, builds one folder per file version
 * for documents and thumbnails; clearAllCache clears every registered sub manager.
 */
package com.zalvono.pssd.util

import android.content.Context
import com.zalvono.pssd.util.thumbnail.ThumbnailUtil
import java.io.File
import kotlin.io.deleteRecursively

class CacheFileManager(private val appContext: Context) {

  companion object {
    private const val DOC_PROVIDER_ROOT = "doc_provider"
    private const val DOC_PROVIDER_THUMB = "thumbnails"
  }

  /**
   * Clear all cache files.
   * A failure in one sub manager does not stop the others.
   */
  fun clearAllCache(){
    subManagers.forEach {
      kotlin.runCatching {
        it.clear()
      }
    }
  }

  private val subManagers: MutableList<SubManager> = mutableListOf()

  val documentProvider = DocumentProvider()

  /**
   * Must stay below the subManagers initializer, because initializers and init blocks run top to
   * bottom and the list would not exist yet.
   */
  init {
    subManagers.add(documentProvider)
  }

  inner class DocumentProvider: SubManager {

    private val root = File(appContext.cacheDir, DOC_PROVIDER_ROOT)

    private val thumbRoot = File(getRoot(), DOC_PROVIDER_THUMB)

    private fun getRoot(): File {
      if (!root.exists()) root.mkdirs()
      return root
    }

    private fun getThumbRoot(): File {
      if (!thumbRoot.exists()) thumbRoot.mkdirs()
      return thumbRoot
    }

    fun getCacheFile(fileId: String, versionId: String, name: String): File {
      // For file id a1 and version 3, this gives doc_provider/a1_3/name; only the folder is
      // created, not the file.
      return File(File(getRoot(), "${fileId}_${versionId}").also {
        it.mkdirs()
      }, name)
    }

    fun getThumbCacheFile(fileId: String, versionId: String, size: ThumbnailUtil.GetThumbSize, findLagerThumb: Boolean): File {
      val folder = File(getThumbRoot(), "${fileId}_${versionId}").also {
        it.mkdirs()
      }
      val file = File(folder, size.apiArg)

      // If the exact size is missing, only the sizes listed after it in the enum are tried, and
      // the first one that exists wins. Otherwise the requested path is returned even though no
      // file exists there.
      if (!file.exists() && findLagerThumb) {
        with(ThumbnailUtil.GetThumbSize.values()) {
          this@with
            .let { array -> array.slice(array.indexOf(size) + 1 ..< array.size) } // get larger size than current thumb size
            .map { size -> File(folder, size.apiArg) }
            .find { it.exists() }?.let { return it }
        }
      }

      return file
    }

    override fun clear() {
      getRoot().deleteRecursively()
      getThumbRoot().deleteRecursively()
    }

  }

  interface SubManager {

    fun clear()

  }
}
