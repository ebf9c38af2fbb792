/*
 * Declares the suspend operations a files backend offers: getting a session, listing root team
 * folders, listing a folder's files under a load and sort setting, reading one file's info,
 * creating a folder, downloading a file and building an image URL. Five of the seven calls wrap
 * their outcome in NetworkResult.
 */
package com.zalvono.pssd.datasource

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule

import okhttp3.ResponseBody

import retrofit2.Response

interface FilesDataSource {

    suspend fun getSession(
        isBeeDrop: Boolean = false,
    ): NetworkResult<GetSessionData>

    suspend fun getRootFolderList(): NetworkResult<TeamFolderList>

    suspend fun getFileList(
        folderFileID: String,
        loadParam: LoadParam,
        sortingRule: SortingRule,
    ): NetworkResult<FileListModel>

    suspend fun getFileInfo(fileID: String): NetworkResult<FileModel>

    suspend fun createFolder(folderID: String, path: String): NetworkResult<FileModel>

    /**
     * Returns the raw Retrofit Response rather than a NetworkResult, so the caller checks the
     * status and reads the body itself.
     */
    suspend fun downloadFile(fileID: String): Response<ResponseBody>

    /**
     * Returns a plain String, so failures are not reported through a result type here.
     */
    suspend fun getImageUrl(
        fileID: String,
        imageSize: ImageSize,
        isAnimated: Boolean,
        isOnlineConvertEnable: Boolean,
    ): String
}
