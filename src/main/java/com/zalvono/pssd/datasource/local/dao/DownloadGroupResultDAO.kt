/*
 * Persists download group results in table_download_group_result and reads them back either all at
 * once or by groupID.
 */
package com.zalvono.pssd.datasource.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalvono.pssd.model.DownloadGroupResultEntity

@Dao
interface DownloadGroupResultDAO {
    /**
     * A conflicting insert replaces the stored row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg result: DownloadGroupResultEntity)

    @Update(entity = DownloadGroupResultEntity::class)
    suspend fun update(vararg result: DownloadGroupResultEntity)

    @Delete(entity = DownloadGroupResultEntity::class)
    suspend fun delete(vararg result: DownloadGroupResultEntity)

    @Query("SELECT * FROM table_download_group_result")
    suspend fun getDownloadGroupResults(): List<DownloadGroupResultEntity>

    /**
     * Gives null when no stored result has the given groupID.
     */
    @Query("SELECT * FROM table_download_group_result WHERE groupID=:groupID")
    suspend fun getDownloadGroupResult(groupID: String): DownloadGroupResultEntity?
}
