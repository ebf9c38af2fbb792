/*
 * Room generates this DAO for table_all_photo from the annotated SQL, filling in the generic
 * PhotoDAO contract so callers can use it as any other PhotoDAO. Rows are found either by id or by
 * a folderId and path pair.
 */
package com.zalvono.pssd.datasource.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalvono.pssd.model.AllPhotoEntity

@Dao
interface AllPhotoDAO : PhotoDAO<AllPhotoEntity> {
    /**
     * A row that conflicts with a stored one overwrites it instead of aborting the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    override suspend fun insert(entity: Array<out AllPhotoEntity>)

    @Update(entity = AllPhotoEntity::class)
    override suspend fun update(entity: Array<out AllPhotoEntity>)

    @Delete(entity = AllPhotoEntity::class)
    override suspend fun delete(entity: Array<out AllPhotoEntity>)

    @Query("DELETE FROM table_all_photo WHERE id=:fileID")
    override suspend fun delete(fileID: String)

    @Query("DELETE FROM table_all_photo WHERE folderId=:folderID AND path=:path")
    override suspend fun delete(folderID: String, path: String)

    @Query("DELETE FROM table_all_photo")
    override suspend fun deleteAll()

    @Query("SELECT * FROM table_all_photo WHERE id=:fileID")
    override suspend fun get(fileID: String): Array<AllPhotoEntity>

    /**
     * Rows come back newest first by indexTimestamp; no match gives an empty array rather than
     * null.
     */
    @Query("SELECT * FROM table_all_photo WHERE folderId=:folderID AND path=:path ORDER BY indexTimestamp DESC")
    override suspend fun get(folderID: String, path: String): Array<AllPhotoEntity>

    @Query("SELECT * FROM table_all_photo")
    override suspend fun getAll(): Array<AllPhotoEntity>
}
