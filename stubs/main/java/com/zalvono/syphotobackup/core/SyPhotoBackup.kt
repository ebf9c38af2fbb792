// Entry point of the photo backup engine: holds the app's configuration, the settings and the engine's database.
package com.zalvono.syphotobackup.core

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.syphotobackup.item.MediaStoreSource

object SyPhotoBackup {

    class Config private constructor(
        val context: Context,
        val notificationConfig: NotificationConfig,
        val callbackHandler: BackupCallbackHandler,
        val uploadManager: BackupUploadManager,
        val backupSettings: BackupSettings,
        val foregroundBackupThreshold: Int
    ) {
        class Builder(context: Context, private val notificationConfig: NotificationConfig) {
            private val context = context.applicationContext
            private var callbackHandler: BackupCallbackHandler? = null
            private var uploadManager: BackupUploadManager? = null
            private var backupSettings: BackupSettings? = null
            private var foregroundBackupThreshold = 0

            fun callbackHandler(handler: BackupCallbackHandler) = apply { callbackHandler = handler }
            fun uploadManager(manager: BackupUploadManager) = apply { uploadManager = manager }
            fun backupSettings(settings: BackupSettings) = apply { backupSettings = settings }

            /** Runs with more queued items than this are kept in the foreground. */
            fun foregroundBackupThreshold(threshold: Int) = apply { foregroundBackupThreshold = threshold }

            fun build() = Config(
                context, notificationConfig, checkNotNull(callbackHandler), checkNotNull(uploadManager),
                checkNotNull(backupSettings), foregroundBackupThreshold
            )
        }
    }

    internal lateinit var config: Config
        private set

    private var dbManager: BackupDbManager? = null

    internal val context: Context get() = config.context

    internal val isInitialized get() = ::config.isInitialized

    @get:JvmName("backupSettings")
    val backupSettings: BackupSettings get() = config.backupSettings

    fun getBackupSettings(): BackupSettings = config.backupSettings

    @get:JvmName("backupDbManager")
    /** Opened on first use when that comes before init: the app's status manager counts records while Koin builds it. */
    val backupDbManager: BackupDbManager get() = synchronized(this) { dbManager ?: open(SynoContextProvider.get()) }

    /** Opened under the lock, so an early instance and init's own never create the tables at once. */
    private fun open(context: Context) = BackupDbManager(context).also { it.writableDatabase; dbManager = it }

    fun getBackupDbManager(): BackupDbManager = backupDbManager

    fun init(config: Config) {
        this.config = config
        synchronized(this) { open(config.context) }
        PBServiceManager.postActivated(config.backupSettings.isBackupActivated())
        PBTaskManager.postRemainTasks()
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = PBServiceManager.onMediaChanged()
        }
        MediaStoreSource.values().forEach { config.context.contentResolver.registerContentObserver(it.contentUri, true, observer) }
    }
}
