/*
 * Loads photo lists from the disk cache or the remote source and wraps them as GetPhotoListResult
 * tagged with that source. A remote success replaces the cached list for the list type. The models
 * returned come from what the cache stored, so both paths map entities through toPhotoModel.
 */
package com.zalvono.pssd.repository

import com.zalvono.pssd.datasource.CachePhotoDataSource
import com.zalvono.pssd.datasource.RemotePhotosDataSource
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.model.DataSourceType
import com.zalvono.pssd.model.PhotoEntity
import com.zalvono.pssd.model.PhotoListType
import com.zalvono.pssd.model.PhotoModel

class PhotosRepository(
    private val remotePhotosDataSource: RemotePhotosDataSource,
    private val cachePhotoDataSource: CachePhotoDataSource
) {
    suspend fun getCachePhotoList(photoListType: PhotoListType): GetPhotoListResult {
        // Only the cache read itself is guarded; mapping errors propagate
        val photoList = try {
            cachePhotoDataSource.getPhotoList(photoListType)
        } catch (exception: Exception) {
            return GetPhotoListResult.Error(DataSourceType.DiskCache)
        }
        return GetPhotoListResult.Success(
            DataSourceType.DiskCache,
            photoList.map {
                // Null cache entries are dropped rather than failing the whole list.
                it?.toPhotoModel()
            }.filterNotNull()
        )
    }

    suspend fun getRemotePhotoList(
        photoListType: PhotoListType,
        folderID: String,
        path: String = "",
    ): GetPhotoListResult {

        // Any result other than NetworkResult.Success becomes an Error, and the cache is left
        // untouched in that case.
        return when (val result = remotePhotosDataSource.getPhotoList(folderID, path)) {
            is NetworkResult.Success -> {
                // Clearing first keeps entries from an earlier fetch out of the cached list for
                // this type.
                cachePhotoDataSource.deleteAllPhotoList(photoListType)
                GetPhotoListResult.Success(
                    DataSourceType.Remote,
                    cachePhotoDataSource.setPhotoList(photoListType, folderID, path, result.data)
                        .map {
                            it.toPhotoModel()
                        })
            }
            else -> {
                GetPhotoListResult.Error(DataSourceType.Remote)
            }
        }
    }

    suspend fun deleteAllPhotoList(photoListType: PhotoListType) =
        cachePhotoDataSource.deleteAllPhotoList(photoListType)

    private fun PhotoEntity.toPhotoModel(): PhotoModel {
        // Arguments are positional, so this order must follow PhotoModel's constructor parameters.
        return PhotoModel(
            fileID,
            name,
            modifiedTime,
            fileType,
            versionID,
            parentID,
        )
    }
}
