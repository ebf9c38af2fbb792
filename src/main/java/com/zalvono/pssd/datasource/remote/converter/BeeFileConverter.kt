/*
 * Turns remote file models into BeeFile objects. Both overloads pass the shared
 * FileHelperRepository into toBeeFile, so single items and lists convert the same way.
 */
package com.zalvono.pssd.datasource.remote.converter

import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.toBeeFile

class BeeFileConverter(
    private val fileHelperRepository: FileHelperRepository,
) {

    fun convert(fileListModel: FileListModel?): List<BeeFile> {
        // A null model or a null or empty items list gives an empty list, never null.
        if (fileListModel == null) return emptyList()
        return fileListModel.items?.takeIf { it.isNotEmpty() }
            ?.map { it.toBeeFile(fileHelperRepository) }
            ?: emptyList()
    }

    fun convert(fileModel: FileModel): BeeFile {
        return fileModel.toBeeFile(fileHelperRepository)
    }
}
