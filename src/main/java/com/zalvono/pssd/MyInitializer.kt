/*
 * Runs app-wide startup through androidx.startup. create sets up logging, the Koin container,
 * photo backup, relay networking and first-launch state, then starts a background config load. It
 * finishes by creating notification channels and marking the application as initialised. Order
 * matters because setupPhotoBackup, setConnection and the injected notifiers resolve their objects
 * from Koin, so they work only after initKoin has run. dependencies is empty, so no other
 * initializer has to run first.
 */
package com.zalvono.pssd

import android.content.Context
import androidx.startup.Initializer
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.zalvono.pssd.datasource.AppLoginScope
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.di.viewModelModule
import com.zalvono.pssd.di.managerModule
import com.zalvono.pssd.di.httpModule
import com.zalvono.pssd.di.repoModule
import com.zalvono.pssd.di.remoteDataModule
import com.zalvono.pssd.lib.backup.BeeBackupSettings
import com.zalvono.pssd.lib.backup.PSSDBackupCallbackHandler
import com.zalvono.pssd.lib.backup.PSSDBackupUploadManager
import com.zalvono.pssd.lib.backup.PhotoBackupNotificationConfig
import com.zalvono.pssd.ui.notification.DownloadFileNotifier
import com.zalvono.pssd.ui.notification.UploadFileNotifier
import com.zalvono.pssd.util.UdcHelper
import com.zalvono.pssd.util.reorgmedia.ReorgMediaNotifier
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongPolicy
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.syphotobackup.core.SyPhotoBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import unnamed.BeeDrivePingPongHandler

class MyInitializer : Initializer<Unit>, KoinComponent {

    companion object {
        /**
         * Kept in the companion, so one value is shared process-wide and read as
         * MyInitializer.isForeground. This class never changes it.
         */
        var isForeground = false
    }

    /**
     * These are resolved lazily by inject, so using them before initKoin runs in create would
     * fail. They are first touched in initializeNotificationChannel.
     */
    private val downloadNotifier: DownloadFileNotifier by inject()
    private val uploadFileNotifier: UploadFileNotifier by inject()
    private val reorgMediaNotifier: ReorgMediaNotifier by inject()

    override fun create(context: Context) {
        UdcHelper.init(context)
        SyLog.init(context, context.getString(R.string.app_name))
        initLogger()
        initFont(context)
        initKoin(context)
        setupPhotoBackup(context)
        initNetworkModule(context)
        initFirstTime(context)
        // This runs on the IO dispatcher in AppLoginScope, so create returns without waiting. The
        // steps after it do not wait for the config to be applied.
        AppLoginScope.launch(Dispatchers.IO) {
            setConnection()
        }
        RelayUtil.clearAllRelayRecords()
        initializeNotificationChannel()
        // initDone is set only after every earlier step. Both this and the photo check are skipped
        // when appInstance is null.
        PSSDApplication.appInstance?.initDone = true
        PSSDApplication.appInstance?.checkNewPhotosAfterInitializer()
    }

    /**
     * Copies a saved config into PSSDRepository only when ConfigRepository has one. With no saved
     * config, nothing is set.
     */
    private suspend fun setConnection() {
        val repository: ConfigRepository = get()
        val configRepo: PSSDRepository = get()

        if (repository.haveConfig()) {
            configRepo.setConfig(repository)
        }
    }

    private fun initFirstTime(context: Context) {
        // hasUUID is checked before genAndSaveUUID runs, so a first launch is detected before the
        // UUID is written. Swapping the two would hide the first launch.
        if (!Prefs.hasUUID(context)) {
            // first time app launched

            setFirstTimeSyLog()
        }
        Prefs.genAndSaveUUID(context)
    }

    private fun setFirstTimeSyLog() {
        // Only the first launch turns SyLog on. Later launches leave its setting alone.
        SyLog.setEnabled(true)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // An empty list means no other Initializer must run before this one.
        return mutableListOf()
    }

    private fun initLogger() {
        val formatStrategy = PrettyFormatStrategy.newBuilder()
            .build()

        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // isLoggable returns false for every priority and tag, so the adapter is registered
            // but prints nothing.
            override fun isLoggable(priority: Int, tag: String?): Boolean = false
        })
    }

    private fun initKoin(context: Context) {
        startKoin {
            // Only ERROR-level Koin messages are logged.
            androidLogger(Level.ERROR)
            androidContext(context)
            // All five modules are loaded in one call, so definitions in one can resolve
            // dependencies from another.
            modules(
                listOf(
                    viewModelModule,
                    managerModule,
                    httpModule,
                    repoModule,
                    remoteDataModule
                )
            )
        }
    }

    private fun setupPhotoBackup(context: Context) {
        val callbackHandler: PSSDBackupCallbackHandler = get()
        val uploadManager: PSSDBackupUploadManager = get()
        val backupSettings: BeeBackupSettings = get()
        SyPhotoBackup.init(
            SyPhotoBackup.Config.Builder(
                context,
                PhotoBackupNotificationConfig(context)
            )
                .callbackHandler(callbackHandler)
                .uploadManager(uploadManager)
                .backupSettings(backupSettings)
                .foregroundBackupThreshold(0)
                .build()
        )
    }

    private fun initNetworkModule(context: Context) {
        // The global ping-pong policy is set before this package's relay info is added. That info
        // uses the "https" scheme, one service name and one ping path.
        SyHttpClient.setUseHolePunch(context, true)
        val appId = context.packageName
        RelayUtil.setGlobalPingPongPolicy(PingPongPolicy.Customized(BeeDrivePingPongHandler()))
        RelayUtil.addRelayInfo(
            appId,
            "https",
            arrayOf("beedrive_https"),
            arrayOf("/beedrive/pingpong")
        )
    }

    private fun initializeNotificationChannel() {
        // Channels for download, upload and media reorganisation notifications are created on
        // every launch.
        downloadNotifier.createNotificationChannel()
        uploadFileNotifier.createNotificationChannel()
        reorgMediaNotifier.createNotificationChannel()
    }

}
