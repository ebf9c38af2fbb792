/*
 * Room stores queued download tasks in table_download_file_task. Each task has a queueTime, which
 * getTopTask uses to pick the oldest, and a groupID that ties related tasks together for lookup.
 */
package com.zalvono.pssd.datasource.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalvono.pssd.model.DownloadFileTaskEntity

@Dao
interface DownloadFileTaskDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg entity: DownloadFileTaskEntity)

    @Update(entity = DownloadFileTaskEntity::class)
    suspend fun update(vararg entity: DownloadFileTaskEntity)

    @Delete(entity = DownloadFileTaskEntity::class)
    suspend fun delete(vararg entity: DownloadFileTaskEntity)

    @Query("DELETE FROM table_download_file_task")
    suspend fun deleteAll()

    /**
     * This is not a suspend function, so the count query runs synchronously on whichever thread
     * calls it.
     */
    @Query("SELECT count(*) FROM table_download_file_task")
    fun getCount(): Int

    /**
     * Returns the row with the smallest queueTime. If several rows share it, only one comes back,
     * and an empty table gives null.
     */
    @Query("SELECT * FROM table_download_file_task WHERE queueTime=(SELECT min(queueTime) FROM table_download_file_task)")
    suspend fun getTopTask(): DownloadFileTaskEntity?

    @Query("SELECT * FROM table_download_file_task LIMIT :count")
    suspend fun getTopTasks(count: Int): List<DownloadFileTaskEntity>

    @Query("SELECT * FROM table_download_file_task")
    suspend fun getTasks(): List<DownloadFileTaskEntity>

    @Query("SELECT * FROM table_download_file_task WHERE id=:taskID")
    suspend fun getTask(taskID: String): DownloadFileTaskEntity?

    @Query("SELECT * FROM table_download_file_task WHERE groupID=:groupID")
    suspend fun getTasks(groupID: String): List<DownloadFileTaskEntity>
}
