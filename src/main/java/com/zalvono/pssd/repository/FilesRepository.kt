/*
 * Declares the remote file operations: team root folders, the session, paged and sorted file
 * listings, single-file info, image URLs, folder creation and file downloads. Most calls wrap
 * their data in NetworkResult, while getImageUrl returns a nullable string. Downloads report
 * progress through a CountedStateFlow and are identified afterwards by their destination File.
 */
package com.zalvono.pssd.repository

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.util.CountedStateFlow

import java.io.File

interface FilesRepository {
    suspend fun getRootFolderList(): NetworkResult<TeamFolderList>
    suspend fun getSession() : NetworkResult<GetSessionData>
    suspend fun getFileList(folderFileID: String, loadParam: LoadParam, sortingRule: SortingRule): NetworkResult<FileListModel>
    suspend fun getFileInfo(fileID: String): NetworkResult<FileModel>
    suspend fun getImageUrl(fileID: String , imageSize: ImageSize, isAnimated: Boolean, isOnlineConvertEnable: Boolean): String?
    suspend fun downloadFile(fileID: String, destinationFile: File, expectedHash: String = ""): CountedStateFlow<DownloadFileState>
    /**
     * Cancel, status and flow lookups take the same destination File that was passed to
     * downloadFile.
     */
    suspend fun cancelDownloadFile(destinationFile: File)

    suspend fun isFileDownloading(destinationFile: File): Boolean
    /**
     * The result is nullable, so callers must handle a missing flow.
     */
    suspend fun getDownloadFileFlow(destinationFile: File): CountedStateFlow<DownloadFileState>?
    suspend fun createFolder(folderID: String, path: String): NetworkResult<FileModel>
}
