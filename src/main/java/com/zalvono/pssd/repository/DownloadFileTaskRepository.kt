/*
 * Puts two DAOs behind one class. Download tasks are stored as entities that copy the task's
 * taskID and groupID and embed the whole task, and reads unwrap that embedded task. List reads use
 * mapNotNull, so rows whose embedded task is null are dropped. Group-result calls are forwarded to
 * their DAO unchanged.
 */
package com.zalvono.pssd.repository

import com.zalvono.pssd.datasource.local.dao.DownloadFileTaskDAO
import com.zalvono.pssd.datasource.local.dao.DownloadGroupResultDAO
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.model.DownloadFileTaskEntity
import com.zalvono.pssd.model.DownloadGroupResultEntity

class DownloadFileTaskRepository(
    private val downloadFileTaskDAO: DownloadFileTaskDAO,
    private val downloadGroupResultDAO: DownloadGroupResultDAO
){
    suspend fun insertTask(task: DownloadFileTask) {
        val entity = toEntity(task)
        downloadFileTaskDAO.insert(entity)
    }

    suspend fun deleteTask(task: DownloadFileTask) {
        val entity = toEntity(task)
        downloadFileTaskDAO.delete(entity)
    }

    suspend fun getTopTask(): DownloadFileTask? =
        downloadFileTaskDAO.getTopTask()
            ?.let { entity ->
                toInfo(entity)
            }

    /**
     * The limit defaults to 50, and the result may be shorter than count because rows with a null
     * embedded task are skipped.
     */
    suspend fun getTopTasks(count: Int = 50) = downloadFileTaskDAO.getTopTasks(count).mapNotNull { it.downloadFileTask }

    suspend fun getTask(taskID: String) =
        downloadFileTaskDAO.getTask(taskID)
            ?.let { entity ->
                toInfo(entity)
            }

    suspend fun getTasks() = downloadFileTaskDAO.getTasks().mapNotNull { it.downloadFileTask }

    suspend fun getTasks(groupID: String) = downloadFileTaskDAO.getTasks(groupID).mapNotNull { it.downloadFileTask }

    suspend fun updateTask(task: DownloadFileTask) {
        downloadFileTaskDAO.update(toEntity(task))
    }

    suspend fun getCount() =
        downloadFileTaskDAO.getCount()

    suspend fun deleteAll() {
        downloadFileTaskDAO.deleteAll()
    }

    /**
     * taskID and groupID are copied out of the task so the DAO can query by them. Insert, update
     * and delete all build their entity the same way.
     */
    private fun toEntity(info: DownloadFileTask) =
        DownloadFileTaskEntity(
            taskID = info.taskID,
            groupID = info.groupID,
            downloadFileTask = info
        )

    /**
     * Returns the embedded task as stored, so getTopTask and getTask yield null when the row holds
     * none.
     */
    private fun toInfo(entity: DownloadFileTaskEntity) = entity.downloadFileTask

    /**
     * The group-result methods below pass their entity or groupID straight to the group-result
     * DAO.
     */
    suspend fun insert(entity: DownloadGroupResultEntity) {
        downloadGroupResultDAO.insert(entity)
    }

    suspend fun update(entity: DownloadGroupResultEntity) {
        downloadGroupResultDAO.update(entity)
    }

    suspend fun delete(entity: DownloadGroupResultEntity) {
        downloadGroupResultDAO.delete(entity)
    }

    suspend fun getDownloadGroupResult(groupID: String) = downloadGroupResultDAO.getDownloadGroupResult(groupID)

    suspend fun getDownloadGroupResults() = downloadGroupResultDAO.getDownloadGroupResults()
}
