/*
 * Room generates the PhotoDAO implementation for table_backup_photo from these annotations, so the
 * interface methods run as the SQL written here. Rows are matched by id or by folderId together
 * with path, and each query touches only this table.
 */
package com.zalvono.pssd.datasource.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalvono.pssd.model.BackupPhotoEntity

@Dao
interface BackupPhotoDAO : PhotoDAO<BackupPhotoEntity> {
    /**
     * A conflicting row is replaced, so inserting an already stored photo again acts as an
     * overwrite.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    override suspend fun insert(entity: Array<out BackupPhotoEntity>)

    @Update(entity = BackupPhotoEntity::class)
    override suspend fun update(entity: Array<out BackupPhotoEntity>)

    @Delete(entity = BackupPhotoEntity::class)
    override suspend fun delete(entity: Array<out BackupPhotoEntity>)

    @Query("DELETE FROM table_backup_photo WHERE id=:fileID")
    override suspend fun delete(fileID: String)

    @Query("DELETE FROM table_backup_photo WHERE folderId=:folderID AND path=:path")
    override suspend fun delete(folderID: String, path: String)

    @Query("DELETE FROM table_backup_photo")
    override suspend fun deleteAll()

    @Query("SELECT * FROM table_backup_photo WHERE id=:fileID")
    override suspend fun get(fileID: String): Array<BackupPhotoEntity>

    /**
     * Results are sorted by indexTimestamp in descending order, and an empty array means nothing
     * matched.
     */
    @Query("SELECT * FROM table_backup_photo WHERE folderId=:folderID AND path=:path ORDER BY indexTimestamp DESC")
    override suspend fun get(folderID: String, path: String): Array<BackupPhotoEntity>

    @Query("SELECT * FROM table_backup_photo")
    override suspend fun getAll(): Array<BackupPhotoEntity>
}
