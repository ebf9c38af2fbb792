/*
 * Defines the shared matching rules that live-photo merging builds on. Subclasses supply the file
 * types and the merge itself. The base classifies a photo by extension and type, and builds a
 * grouping key that ignores those extensions.
 */
package com.zalvono.pssd.ui.photos.merge

import com.zalvono.pssd.model.BeePhoto

abstract class BaseMergePhotoHelper {

    abstract fun mergePhotos(photoList: List<BeePhoto>): List<BeePhoto>

    protected abstract fun getFileTypes(): List<FileType>

    /**
     * Both the extension, matched case-insensitively at the end of the name, and the model file
     * type must agree. For example, "a.jpg" typed as Video falls to Others.
     */
    protected open fun getFileType(photo: BeePhoto): FileType {
        return getFileTypes().find {
            Regex("\\.${it.extension}$", RegexOption.IGNORE_CASE).containsMatchIn(photo.name) &&
                    it.beePhotoFileType == photo.fileType
        } ?: FileType.Others
    }
    
    protected open fun createKey(photo: BeePhoto): String {
        val fileType = createFileTypesString()
        val name = photo.name.replace(
            Regex("\\.(?i)($fileType)$"),
            ""
        )
        // For example, parent p, name "IMG_1.HEIC" and time 100 give "p_IMG_1_100", and
        // "IMG_1.mov" with the same parent and time gives the same key.
        return "${photo.parentID}_${name}_${photo.modifiedTime}"
    }

    /**
     * Joins the extensions as "MOV|JPG|HEIC" for the key regex. An empty type list throws
     * IllegalArgumentException.
     */
    private fun createFileTypesString(): String {
        return getFileTypes().fold(initial = "") { acc, fileType ->
            val separator = if (acc.isEmpty()) "" else "|"
            acc + separator + fileType.extension
        }.ifEmpty {
            throw IllegalArgumentException("Can't create fileTypesString, the fileTypes is empty.")
        }
    }

    protected abstract class FileType {
        abstract val extension: String
        abstract val beePhotoFileType: BeePhoto.FileType?

        object Others : FileType() {
            override val extension = ""
            override val beePhotoFileType: BeePhoto.FileType? = null
        }
    }
}
