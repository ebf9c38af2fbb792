/*
 * Caches photo listings in one of two Room tables, with the table chosen by PhotoListType.
 * setPhotoList turns a listing into entities tagged with the folder, path and fetch time, and
 * stores them. The read and delete methods go to the DAO for the same type. Both private helpers
 * switch on the same enum, so the entities built for a type always reach the DAO that stores that
 * type.
 */
package com.zalvono.pssd.datasource

import com.zalvono.pssd.datasource.local.dao.AllPhotoDAO
import com.zalvono.pssd.datasource.local.dao.BackupPhotoDAO
import com.zalvono.pssd.datasource.local.dao.PhotoDAO
import com.zalvono.pssd.model.AllPhotoEntity
import com.zalvono.pssd.model.BackupPhotoEntity
import com.zalvono.pssd.model.PhotoEntity
import com.zalvono.pssd.model.PhotoListModel
import com.zalvono.pssd.model.PhotoListType

class CachePhotoDataSource(
    private val allPhotoDAO: AllPhotoDAO,
    private val backupPhotoDAO: BackupPhotoDAO,
) {
    /**
     * Every item in one call gets the same folderID and path. The built entities are also returned
     * to the caller. An empty listing gives an empty array, so nothing is inserted.
     */
    suspend fun setPhotoList(
        photoListType: PhotoListType,
        folderID: String,
        path: String,
        photoList: PhotoListModel
    ): Array<PhotoEntity> {
        val setPhotoList = createPhotoEntityArray(
            photoListType,
            folderID,
            path,
            photoList.items
        )
        // The spread operator passes the array to the DAO's vararg insert.
        getPhotoDAO(photoListType).insert(*setPhotoList)
        return setPhotoList
    }

    suspend fun getPhotoList(
        photoListType: PhotoListType
    ) = getPhotoDAO(photoListType).getAll().toList()

    /**
     * Removes the rows matching this folderID and path pair in the chosen table.
     */
    suspend fun deletePhotoList(
        photoListType: PhotoListType,
        folderID: String,
        path: String
    ) = getPhotoDAO(photoListType).delete(folderID, path)


    suspend fun deleteAllPhotoList(photoListType: PhotoListType) =
        getPhotoDAO(photoListType).deleteAll()

    // The array keeps the concrete entity type expected by the matching DAO
    private fun createPhotoEntityArray(
        photoListType: PhotoListType,
        folderID: String,
        path: String,
        items: List<PhotoListModel.Item>
    ): Array<PhotoEntity> =
        when (photoListType) {
            PhotoListType.All -> Array(items.size) { index ->
                items[index].run {
                    AllPhotoEntity(
                        folderID,
                        path,
                        System.currentTimeMillis(),
                        fileId,
                        modifiedTime,
                        name,
                        fileType,
                        versionID,
                        parentID
                    )
                }
            }

            PhotoListType.Backup -> Array(items.size) { index ->
                items[index].run {
                    BackupPhotoEntity(
                        folderID,
                        path,
                        System.currentTimeMillis(),
                        fileId,
                        modifiedTime,
                        name,
                        fileType,
                        versionID,
                        parentID
                    )
                }
            }
        } as Array<PhotoEntity>

    /**
     * The unchecked cast lets both DAOs be used through one generic type. It is sound only because
     * the entities passed in are always built for the same PhotoListType.
     */
    private fun getPhotoDAO(photoListType: PhotoListType) =
        when (photoListType) {
            PhotoListType.All -> allPhotoDAO
            PhotoListType.Backup -> backupPhotoDAO
        } as PhotoDAO<PhotoEntity>
}
