package com.zalvono.pssd.lib.backup

import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager.PhotoBackupResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns UNKNOWN upload results into CANCELED while retrying, for up to five minutes after the
 * first UNKNOWN, then lets the UNKNOWN through as final.
 */
class BackupRetryHelper {

    private var retryEnable = false // whether retry is enabled
    private var retryStopTime = 0L // time after which retrying stops, 0 if not started
    private val durationInMillis = TimeUnit.MINUTES.toMillis(5) // how long to keep retrying

    fun enableRetry() {
        retryEnable = true
        reset() // flush retry status
    }

    fun disableRetry() {
        retryEnable = false
        reset() // flush retry status
    }

    /**
     * Main logic to handle retry action
     */
    suspend fun handleResultAction(photoBackupResult: PhotoBackupResult): PhotoBackupResult {
        // Only UNKNOWN is retried; SUCCESS clears the retry window, and any other result passes
        // through without touching it.
        return when (photoBackupResult.result) {
            BackupResult.SUCCESS -> {
                // reset the retry state
                reset()
                photoBackupResult
            }

            BackupResult.UNKNOWN -> {
                if (retryEnable) handleRetryForResult(photoBackupResult)
                else photoBackupResult
            }

            else -> {
                photoBackupResult
            }
        }
    }

    /**
     * Return the result as [BackupResult.CANCELED] when retrying or before the retry stop time.
     * Once after [retryStopTime] is elapsed, it will return [photoBackupResult] as the final result.
     */
    private suspend fun handleRetryForResult(photoBackupResult: PhotoBackupResult): PhotoBackupResult {
        return if (isRetryTimeElapsed()) {
            reset() // flush retry status
            photoBackupResult
        } else {
            // The stop time is set on the first UNKNOWN only, so later failures never extend the
            // window: a first failure at t returns the real UNKNOWN on the first failure after t +
            // 5 min.
            if (isInit()) {
                // to ensure the retry time is started once only
                recordFailureTime()
            }
            delayForRetry()
            photoBackupResult.copy(result = BackupResult.CANCELED)
        }
    }

    /**
     * [retryStopTime] is reset, it means the retry process is initializing now.
     */
    private fun isInit(): Boolean {
        return retryStopTime == 0L
    }

    /**
     * [retryStopTime] is set, it means the retry process is processing now.
     */
    private fun isRetryTimeSet(): Boolean {
        return retryStopTime > 0
    }

    /**
     * true when current time is after the retry stop time
     */
    private fun isRetryTimeElapsed(): Boolean {
        // A zero stop time means not started, so the first UNKNOWN is never treated as elapsed.
        return isRetryTimeSet() && System.currentTimeMillis() > retryStopTime
    }

    /**
     * set [retryStopTime] as current time offset duration time
     */
    private fun recordFailureTime() {
        retryStopTime = System.currentTimeMillis() + durationInMillis
    }

    /**
     * Re-initial the state
     */
    private fun reset() {
        retryStopTime = 0
    }

    /**
     * Delay for a few time or until to disable retry action if user stop the action
     */
    private suspend fun delayForRetry() {
        // withTimeoutOrNull returns null on timeout instead of throwing, so the caller reports
        // CANCELED either way; disableRetry ends the wait within about a second.
        withTimeoutOrNull(30 * 1000) { // timeout for 30s
            while (retryEnable) {
                delay(1000) // hung up the process if still retrying action
            }
        }
    }

}
