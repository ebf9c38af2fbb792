/*
 * Implements remote file access: each method reads the current connection config, picks a service
 * client by its qcAlias, and sends the config's dsId and access token with its request. Five of
 * the seven calls are wrapped in safeApiCall and return a NetworkResult. downloadFile instead
 * returns the raw Retrofit response, and getImageUrl only builds a URL without sending anything.
 * Files and folders are addressed by an "id:"-prefixed path rather than a plain name.
 */
package com.zalvono.pssd.datasource

import android.content.Context

import com.google.gson.Gson
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.di.BeeDriveServiceType
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule

import okhttp3.ResponseBody

import org.koin.core.component.get

import retrofit2.Response

/**
 * The config is re-read on every call, so no connection state is held between calls.
 */
class RemoteFilesDataSource : FilesDataSource, BaseRemoteDataSource() {
    override suspend fun getRootFolderList(): NetworkResult<TeamFolderList> {
        val config = getConnectionConfig()
        val dsId = config.dsId
        val token = config.accessToken
        val apiClient = getBeeDriveService(config.qcAlias)
        return safeApiCall { apiClient.getFolderList(dsId = dsId, accessToken = token) }
    }

    override suspend fun getFileList(
        folderFileID: String,
        loadParam: LoadParam,
        sortingRule: SortingRule
    ): NetworkResult<FileListModel> {
        val config = getConnectionConfig()
        val dsId = config.dsId
        val token = config.accessToken
        val apiClient = getBeeDriveService(config.qcAlias)
        // safeApiCall turns the response or failure into a NetworkResult instead of letting it
        // escape to the caller.
        return safeApiCall {
            apiClient.fileList(
                accessToken = token,
                dsId = dsId,
                path = "id:$folderFileID",
                offset = loadParam.offset,
                limit = loadParam.limit,
                sortDir = sortingRule.dir.apiParamValue,
                sortBy = sortingRule.type.apiParamValue
            )
        }
    }

    override suspend fun getFileInfo(fileID: String): NetworkResult<FileModel> {
        val config = getConnectionConfig()
        val dsId = config.dsId
        val token = config.accessToken
        val apiClient = getBeeDriveService(config.qcAlias)
        return safeApiCall {
            apiClient.getFile(
                accessToken = token,
                dsId = dsId,
                path = "id:$fileID"
            )
        }
    }

    override suspend fun downloadFile(fileID: String): Response<ResponseBody> {
        val config = getConnectionConfig()
        // Downloads use the DownloadFile service type, a separate client from the one the other
        // calls use.
        val apiClient = getBeeDriveService(config.qcAlias, BeeDriveServiceType.DownloadFile)
        val dsId = config.dsId
        val token = config.accessToken
        // Not wrapped in safeApiCall, so HTTP error codes come back in the Response and thrown
        // exceptions reach the caller.
        return apiClient.downloadFile(
            accessToken = token,
            files = Gson().toJson(arrayOf("id:$fileID")),
            dsId = dsId
        )
    }

    override suspend fun getImageUrl(
        fileID: String,
        imageSize: ImageSize,
        isAnimated: Boolean,
        isOnlineConvertEnable: Boolean
    ): String {
        val config = getConnectionConfig()
        val apiClient = getBeeDriveService(config.qcAlias)
        val dsId = config.dsId
        val token = config.accessToken
        // Only the Call object is created here; it is never executed.
        val call = apiClient.getImageUrl(
            accessToken = token,
            dsId = dsId,
            path = "id:$fileID",
            size = imageSize.sizeName,
            animate = isAnimated,
            online_convert = isOnlineConvertEnable,
        )
        // request() builds the HTTP request without sending it, so the result is just the full URL
        // with all query parameters.
        return call.request().url.toString()
    }

    override suspend fun createFolder(folderID: String, path: String): NetworkResult<FileModel> {
        val config = getConnectionConfig()
        val dsId = config.dsId
        val token = config.accessToken
        val apiClient = getBeeDriveService(config.qcAlias)
        return safeApiCall {
            apiClient.createFolder(
                accessToken = token,
                dsId = dsId,
                path = "id:$folderID/$path",
            )
        }
    }

    override suspend fun getSession(isBeeDrop: Boolean): NetworkResult<GetSessionData> {
        val config = getConnectionConfig()
        val dsId = config.dsId
        val token = config.accessToken
        val apiClient = getBeeDriveService(config.qcAlias)
        // Context is resolved from Koin because this class receives no constructor dependencies.
        val context: Context = get()
        // The mobile ID is sent as the session's mobile_id.
        val mobileId = Prefs.genAndSaveUUID(context)

        return safeApiCall {
            apiClient.getSession(
                accessToken = token,
                dsId = dsId,
                type = if (isBeeDrop) 1 else 0, // 1 is true, 0 is false
                mobileId = mobileId
            )
        }
    }
}
