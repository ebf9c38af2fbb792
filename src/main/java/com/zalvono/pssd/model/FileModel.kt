/*
 * Holds one file or folder entry whose JSON keys map to properties through Gson's SerializedName
 * annotations. Every constructor parameter has a default, so Kotlin also generates a no-argument
 * constructor. Two derived getters read the fields: one tells folders apart, and one builds an
 * export name from the Office extension constants.
 */
package com.zalvono.pssd.model

import com.google.gson.annotations.SerializedName
import com.zalvono.pssd.datasource.remote.file_get.AppProperties
import com.zalvono.pssd.datasource.remote.file_get.Capabilities
import com.zalvono.pssd.datasource.remote.file_get.Owner
import com.zalvono.pssd.datasource.remote.file_get.Properties

data class FileModel(
    @SerializedName("access_time") val accessTime: Long = 0,
    @SerializedName("app_properties") val appProperties: AppProperties = AppProperties(),
    @SerializedName("capabilities") val capabilities: Capabilities = Capabilities(),
    @SerializedName("change_id") val changeId: Int = 0,
    @SerializedName("change_time") val changeTime: Long = 0,
    @SerializedName("content_snippet") val contentSnippet: String = "",
    @SerializedName("content_type") val contentType: String = "",
    @SerializedName("created_time") val createdTime: Long = 0,
    @SerializedName("display_path") val displayPath: String = "",
    @SerializedName("dsm_path") val dsmPath: String = "",
    @SerializedName("encrypted") val encrypted: Boolean = false,
    @SerializedName("file_id") val fileId: String = "",
    @SerializedName("hash") val hash: String = "",
    @SerializedName("image_metadata") val imageMetadata: ImageMetadata = ImageMetadata(),
    @SerializedName("max_id") val maxId: Int = 0,
    @SerializedName("modified_time") val modifiedTime: Long = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("owner") val owner: Owner = Owner(),
    @SerializedName("parent_id") val parentId: String = "",
    @SerializedName("path") val path: String = "",
    @SerializedName("permanent_link") val permanentLink: String = "",
    @SerializedName("properties") val properties: Properties = Properties(),
    @SerializedName("removed") val removed: Boolean = false,
    @SerializedName("revisions") val revisions: Int = 0,
    @SerializedName("size") val size: Long = 0,
    @SerializedName("support_remote") val supportRemote: Boolean = false,
    @SerializedName("sync_id") val syncId: Int = 0,
    @SerializedName("sync_to_device") val syncToDevice: Boolean = false,
    @SerializedName("transient") val transient: Boolean = false,
    @SerializedName("type") val type: String = "",
    @SerializedName("version_id") val versionId: String = ""
) {
    // The match on type is exact and case-sensitive, so any other value, including the empty
    // default, reads as not a folder.
    val isDir: Boolean
        get() = type == "dir"

    // Office document extensions are swapped for their Microsoft Office counterparts.
    val exportName: String
        get() = when {
            // The greedy (.*) makes replaceFirst swap the last "odoc", which endsWith guarantees
            // is the extension, and the dot is kept; "a.odoc.odoc" becomes "a.odoc.docx". The (?s)
            // flag lets names containing newlines match too.
            name.endsWith(FILE_EXT_DOC) -> name.replaceFirst("(?s)(.*)odoc".toRegex(), "\$1docx")
            // For example, "q1.osheet" becomes "q1.xlsx".
            name.endsWith(FILE_EXT_SHEET) -> name.replaceFirst("(?s)(.*)osheet".toRegex(), "\$1xlsx")
            // For example, "deck.oslides" becomes "deck.pptx".
            name.endsWith(FILE_EXT_SLIDE) -> name.replaceFirst("(?s)(.*)oslides".toRegex(), "\$1pptx")
            else -> name
        }

    // The constants include the leading dot, so a bare name like "odoc" stays unchanged.
    companion object {
        const val FILE_EXT_DOC = ".odoc"
        const val FILE_EXT_SHEET = ".osheet"
        const val FILE_EXT_SLIDE = ".oslides"
    }
}
