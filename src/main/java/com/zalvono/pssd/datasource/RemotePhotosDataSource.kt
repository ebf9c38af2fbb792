/*
 * Loads a folder's photo listing from the remote service. Each call reads the connection settings,
 * picks a service by qcAlias and runs the request inside safeApiCall, which yields a
 * NetworkResult.
 */
package com.zalvono.pssd.datasource

import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.model.PhotoListModel

class RemotePhotosDataSource : BaseRemoteDataSource() {

    suspend fun getPhotoList(
        folderID: String,
        path: String,
    ): NetworkResult<PhotoListModel> {
        val config: ConnectionConfig = getConnectionConfig()
        val dsId = config.dsId
        val accessToken = config.accessToken
        val service = getBeeDriveService(config.qcAlias)
        return safeApiCall {
            // The path is addressed by id, for example folderID "abc" and path "a.jpg" give
            // "id:abc/a.jpg".
            service.photoList(
                accessToken = accessToken,
                dsId = dsId,
                path = "id:$folderID/$path",
                additionalInfo = true,
            )
        }
    }
}
