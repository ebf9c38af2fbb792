/*
 * Decides when the media reorganization worker is enqueued or cancelled, keeping its state and
 * work ID in the repository. start either replaces a worker the repository reports as organizing,
 * or resets the state to IDLE and waits for the backup to reach Done. cancel resets the state to
 * IDLE and cancels the saved work, and checkRetry reruns start after an error. Repository and
 * WorkManager calls in start and cancel run in one IO scope.
 */
package com.zalvono.pssd.util.reorgmedia

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvono.pssd.lib.backup.BackupState
import com.zalvono.pssd.lib.backup.BackupStatusManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ReorgMediaServiceManager(
    private val workManager: WorkManager,
    private val reorgMediaNotifier: ReorgMediaNotifier,
    private val backupStatusManager: BackupStatusManager,
    private val reorgMediaStateRepository: ReorgMediaStateRepository
) {

    private val backupStateFlow = backupStatusManager.backupStateFlow
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        coroutineScope.launch {
            if (!reorgMediaStateRepository.isOrganizing()) {
                reorgMediaStateRepository.saveState(ReorgMediaState.IDLE)
            } else {
                // Replace the interrupted worker with a fresh one
                val workId = UUID.fromString(reorgMediaStateRepository.getWorkId())
                workManager.cancelWorkById(workId)
                startWorker()
                return@launch
            }

            // Wait until the backup has finished before organizing
            backupStateFlow.firstOrNull { it == BackupState.Done }?.let {
                startWorker()
            }
        }
    }

    private suspend fun startWorker() {
        reorgMediaNotifier.createNotificationChannel()
        val request = OneTimeWorkRequest.Builder(ReorgMediaWorker::class.java).build()
        // Saved before enqueueing so that start and cancel can find this request by its ID.
        reorgMediaStateRepository.saveWorkId(request.id.toString())
        workManager.enqueue(request)
    }

    fun cancel() {
        coroutineScope.launch {
            if (!reorgMediaStateRepository.isOrganizing()) return@launch
            reorgMediaStateRepository.saveState(ReorgMediaState.IDLE)
            val workId = UUID.fromString(reorgMediaStateRepository.getWorkId())
            workManager.cancelWorkById(workId)
        }
    }

    fun checkRetry() {
        if (reorgMediaStateRepository.isError()) {
            start()
        }
    }
}
