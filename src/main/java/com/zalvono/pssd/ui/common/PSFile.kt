/*
 * Pairs a file model with a selection flag and a URL. copy changes only the selection.
 */
package com.zalvono.pssd.ui.common

import com.zalvono.pssd.model.FileModel

open class PSFile (
    open val item: FileModel = FileModel(),
    var isSelected: Boolean = false,
    val url: String = ""
){

    fun copy(isSelected: Boolean): PSFile {
        return PSFile(item, isSelected, url)
    }

}
