/*
 * Runs a server-side media reorganization from a background worker. It shows a foreground
 * notification, records ORGANIZING and stops the backup service. It then asks the repository to
 * start the task and polls its status until it finishes, fails or the worker is stopped. Only
 * after that does it restart backup and save the final state, so backup stays paused throughout.
 */
package com.zalvono.pssd.util.reorgmedia

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.lib.backup.BackupStatusManager
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Runs media reorganization as a foreground worker.
 */
class ReorgMediaWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), KoinComponent {

    private val reorgMediaNotifier: ReorgMediaNotifier by inject()
    private val reorgMediaStateRepository: ReorgMediaStateRepository by inject()
    private val pssdRepository: PSSDRepository by inject()
    private val backupStatusManager: BackupStatusManager by inject()

    override suspend fun doWork(): Result {
        setForegroundAsync(reorgMediaNotifier.createForegroundInfo())
        reorgMediaStateRepository.saveState(ReorgMediaState.ORGANIZING)

        // Backup stays stopped from before the task starts until polling has ended.
        backupStatusManager.stopService()

        // A failed start and a polling timeout both throw, so either makes isSuccess false; a stop
        // during polling returns normally and counts as success.
        val isReorgSuccess = runCatching {
            val taskId = startReorgMediaTask()
            waitForReorgFinished(taskId)
        }.isSuccess

        // A stopped worker leaves the backup service stopped.
        if (!isStopped) {
            backupStatusManager.startServiceAfterReorg()
        }

        // When stopped, even a failed run falls through to IDLE and Result.success.
        if (!isReorgSuccess && !isStopped) {
            reorgMediaStateRepository.saveState(ReorgMediaState.ERROR)
            return Result.failure()
        }

        reorgMediaStateRepository.saveState(ReorgMediaState.IDLE)
        return Result.success()
    }

    private suspend fun startReorgMediaTask(): String {
        // Attempt 0 calls at once, attempts 1 to 3 wait 15 s each and attempt 4 waits 60 s, so
        // there is up to 105 s of waiting before giving up.
        repeat(MAX_REORG_ATTEMPTS) { attempt ->
            if (isStopped) {
                throw IllegalStateException("Worker is cancelled")
            }

            // The last attempt waits longer; the first one starts immediately
            if (attempt == MAX_REORG_ATTEMPTS - 1) {
                delay(REORG_LAST_INTERVAL)
            } else if (attempt > 0) {
                delay(REORG_INTERVAL)
            }

            // Any non-Success result just moves on to the next attempt.
            when (val result = pssdRepository.reorgMedia()) {
                is NetworkResult.Success -> return result.data.asyncTaskId
                else -> Unit
            }
        }

        throw IllegalStateException("Failed to start reorganize media")
    }

    private suspend fun waitForReorgFinished(taskId: String) {
        var failedCheckCount = 0
        // Baseline for progress; a check is good only when processedSize rises above it, and a
        // missing result reads as 0.
        var lastProcessedSize = 0
        delay(STATUS_CHECK_FIRST_INTERVAL)

        // Leaving the loop because isStopped is true returns without an exception.
        while (!isStopped) {
            when (val statusResult = pssdRepository.getReorgStatus(taskId)) {
                is NetworkResult.Success -> {
                    val status = statusResult.data.status
                    val processedSize = statusResult.data.result?.processedSize ?: 0
                    val isProgressIncreased = processedSize > lastProcessedSize
                    val isInProgress = ReorgStatusUtil.isInProgress(status)

                    // An in-progress status with no new progress goes on to the isFinished check
                    // and, if not finished, counts as a failed check.
                    if (isInProgress && isProgressIncreased) {
                        failedCheckCount = 0
                        lastProcessedSize = processedSize
                    } else if (ReorgStatusUtil.isFinished(status)) {
                        return
                    } else {
                        failedCheckCount++
                    }
                }
                else -> failedCheckCount++
            }

            // The delay runs before the limit test, so the fifth consecutive failed check throws
            // 10 s later, about 50 s after the last progress.
            delay(STATUS_CHECK_INTERVAL)

            if (failedCheckCount >= MAX_STATUS_CHECK_ATTEMPTS) {
                throw IllegalStateException("Failed to finish reorganize media")
            }
        }
    }

    companion object {
        const val MAX_REORG_ATTEMPTS = 5
        const val MAX_STATUS_CHECK_ATTEMPTS = 5
        const val REORG_INTERVAL = 15_000L
        const val REORG_LAST_INTERVAL = 60_000L
        const val STATUS_CHECK_INTERVAL = 10_000L
        const val STATUS_CHECK_FIRST_INTERVAL = 5_000L
    }
}
