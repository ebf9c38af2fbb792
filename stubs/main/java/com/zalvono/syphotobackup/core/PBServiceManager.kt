// Runs the photo backup as unique WorkManager work: scans, then uploads the queue one item at a time through the
// app's upload manager, recording each result; reports its status, error code and suspend reasons.
package com.zalvono.syphotobackup.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zalvono.pssd.R
import com.zalvono.syphotobackup.core.BackupUploadManager.PhotoBackupResult
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.util.ServiceStatus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object PBServiceManager {

    @JvmField
    var errorCode = 0

    private var statusDescription = ""

    @Volatile
    private var status = ServiceStatus.STOP
    private val statusLiveData = MutableLiveData(ServiceStatus.STOP)
    private val activatedLiveData = MutableLiveData<Boolean>()
    private val rescan = AtomicBoolean(false)

    @Volatile
    private var reconnectLatch: CountDownLatch? = null

    @Volatile
    private var reconnected = false

    fun getStatus() = status

    fun getStatusLiveData() = statusLiveData

    fun isBackupActivatedLiveData(): LiveData<Boolean> = activatedLiveData

    /** Whether the run waits for its network or charging condition. */
    fun isPaused() = status.isStatusSuspended

    fun getErrorCode() = errorCode

    fun getStatusDescription() = statusDescription

    fun startService() = startService(false)

    /** Starts a run unless one is queued or running, or an error waits for a forced start; a restricted run stays in the background. */
    fun startService(restricted: Boolean) {
        if (SyPhotoBackup.backupSettings.isBackupActivated() && !status.isError) enqueue(ExistingWorkPolicy.KEEP, restricted)
    }

    /** Clears any error and replaces the current run with a fresh one. */
    fun forceStartService() {
        errorCode = 0
        statusDescription = ""
        if (status.isError) setStatus(ServiceStatus.STOP)
        if (SyPhotoBackup.backupSettings.isBackupActivated()) enqueue(ExistingWorkPolicy.REPLACE, false)
    }

    fun cancelService() {
        WorkManager.getInstance(SyPhotoBackup.context).cancelUniqueWork(WORK_NAME)
        SyPhotoBackup.config.uploadManager.cancelCurrentTask()
        setStatus(ServiceStatus.STOP)
    }

    internal fun setStatus(newStatus: ServiceStatus) {
        status = newStatus
        statusLiveData.postValue(newStatus)
    }

    internal fun postActivated(activated: Boolean) = activatedLiveData.postValue(activated)

    internal fun onReconnected(success: Boolean) {
        reconnected = success
        reconnectLatch?.countDown()
    }

    internal fun onMediaChanged() {
        rescan.set(true)
        startService()
    }

    private fun enqueue(policy: ExistingWorkPolicy, restricted: Boolean) {
        val settings = SyPhotoBackup.backupSettings
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (settings.isUploadWifiOnly()) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(settings.isUploadChargeOnly())
            .build()
        val request = OneTimeWorkRequest.Builder(PBWorker::class.java)
            .setConstraints(constraints)
            .setInputData(workDataOf(KEY_RESTRICTED to restricted))
            .build()
        unmetCondition(SyPhotoBackup.context)?.let(::setStatus)
        WorkManager.getInstance(SyPhotoBackup.context).enqueueUniqueWork(WORK_NAME, policy, request)
    }

    private fun unmetCondition(context: Context): ServiceStatus? {
        val settings = SyPhotoBackup.backupSettings
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        return when {
            connectivity.activeNetwork == null -> ServiceStatus.SUSPEND_NO_NETWORK
            settings.isUploadWifiOnly() && connectivity.isActiveNetworkMetered -> ServiceStatus.SUSPEND_NO_WIFI
            settings.isUploadChargeOnly() && !context.getSystemService(BatteryManager::class.java)!!.isCharging -> ServiceStatus.SUSPEND_NO_CHARGE
            else -> null
        }
    }

    private fun hasMediaPermission(context: Context): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /** One run, on the worker's thread; runs never overlap. */
    internal fun run(worker: Worker): Result = synchronized(this) {
        val context = worker.applicationContext
        if (worker.isStopped || !SyPhotoBackup.backupSettings.isBackupActivated()) return Result.success()
        if (!hasMediaPermission(context)) {
            setStatus(ServiceStatus.ERROR_STORAGE_PERMISSION)
            return Result.success()
        }
        val db = SyPhotoBackup.backupDbManager
        setStatus(ServiceStatus.PREPARING)
        rescan.set(false)
        PBTaskManager.scan(context)
        val foreground = !worker.inputData.getBoolean(KEY_RESTRICTED, false) &&
            db.countQueued() > SyPhotoBackup.config.foregroundBackupThreshold
        while (!worker.isStopped) {
            val item = db.nextQueued()
            if (item == null) {
                if (!rescan.getAndSet(false)) break
                PBTaskManager.scan(context)
                continue
            }
            unmetCondition(context)?.let {
                setStatus(it)
                return Result.retry()
            }
            if (foreground) worker.setForegroundAsync(foregroundInfo(context, db.countQueued()))
            setStatus(ServiceStatus.UPLOADING)
            val result = try {
                SyPhotoBackup.config.uploadManager.doPhotoBackup(item)
            } catch (e: Exception) {
                PhotoBackupResult(BackupResult.UNKNOWN, e, 0)
            }
            val end = handle(item, result)
            PBTaskManager.postRemainTasks()
            if (end != null) return end
        }
        if (!worker.isStopped) setStatus(ServiceStatus.WAITING)
        return Result.success()
    }

    /** Records the result; a non-null return ends the run. */
    private fun handle(item: BackupQueueTable, result: PhotoBackupResult): Result? {
        val db = SyPhotoBackup.backupDbManager
        val reason = listOfNotNull(result.result.name, result.errorCode.toString(), result.exception?.toString()).joinToString(" ")
        when (result.result) {
            BackupResult.SUCCESS -> db.setResult(item, BackupDbManager.DONE, null)
            BackupResult.PHOTOBACKUP_FILE_NOT_EXIST -> db.setResult(item, BackupDbManager.SKIPPED, "source file not found")
            BackupResult.UNKNOWN -> db.setResult(item, BackupDbManager.FAILED, reason)
            BackupResult.CANCELED -> {
                db.setResult(item, BackupDbManager.QUEUED, reason)
                setStatus(ServiceStatus.WAITING)
                return Result.retry()
            }
            BackupResult.NETWORK_ERROR -> {
                db.setResult(item, BackupDbManager.QUEUED, reason)
                if (!reconnect()) {
                    setStatus(ServiceStatus.SUSPEND_NO_NETWORK)
                    return Result.retry()
                }
            }
            BackupResult.UPLOAD_EXCEED_QUOTA, BackupResult.API_ERROR -> {
                db.setResult(item, BackupDbManager.QUEUED, reason)
                errorCode = result.errorCode
                statusDescription = result.exception?.message ?: ""
                setStatus(if (result.result == BackupResult.API_ERROR) ServiceStatus.ERROR_API else ServiceStatus.ERROR_EXCEED_QUOTA)
                return Result.success()
            }
        }
        return null
    }

    private fun reconnect(): Boolean {
        val latch = CountDownLatch(1)
        reconnected = false
        reconnectLatch = latch
        SyPhotoBackup.config.callbackHandler.doReconnect()
        return latch.await(RECONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) && reconnected
    }

    private fun notification(context: Context, text: String): Notification {
        val config = SyPhotoBackup.config.notificationConfig
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.pb_notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val intent = PendingIntent.getActivity(
            context, 0, config.getOnNewSourceFoundIntent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(config.smallIconRes)
            .setContentTitle(context.getString(config.appNameRes))
            .setContentText(text)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
    }

    private fun foregroundInfo(context: Context, remaining: Int) = ForegroundInfo(
        PROGRESS_NOTIFICATION_ID,
        notification(context, context.getString(R.string.pb_notification_remaining, remaining)),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    )

    internal fun notifyNewSourceFound(context: Context) = context.getSystemService(NotificationManager::class.java)!!
        .notify(NEW_SOURCE_NOTIFICATION_ID, notification(context, context.getString(R.string.pb_notification_new_source)))

    private const val WORK_NAME = "syphotobackup"
    private const val KEY_RESTRICTED = "restricted"
    private const val CHANNEL_ID = "syphotobackup"
    private const val PROGRESS_NOTIFICATION_ID = 0x5b01
    private const val NEW_SOURCE_NOTIFICATION_ID = 0x5b02
    private const val RECONNECT_TIMEOUT_SECONDS = 60L
}

internal class PBWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /** Work can start before the app has initialised the engine; it then waits for the next attempt. */
    override fun doWork() = if (SyPhotoBackup.isInitialized) PBServiceManager.run(this) else Result.retry()
}
