/*
 * Registers the app's shared managers, repositories, preferences and image loader as Koin
 * singletons. Each `single` is built the first time something asks for it and is then reused.
 * `get()` looks up constructor arguments by type, and by name where a qualifier is given. Because
 * of this, the order of declarations does not matter, but the dependency graph must not loop back
 * on itself.
 */
package com.zalvono.pssd.di

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.zalvono.pssd.datasource.remote.converter.BeeFileConverter
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.lib.backup.BeeBackupSettings
import com.zalvono.pssd.lib.backup.PSSDBackupCallbackHandler
import com.zalvono.pssd.lib.backup.PSSDBackupUploadManager
import com.zalvono.pssd.old.folder.chooser.BackupRuleHelper
import com.zalvono.pssd.old.folder.chooser.LocalBackupChooseManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupFolderChooseAdapter
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import com.zalvono.pssd.ui.base.PairStateManager
import com.zalvono.pssd.ui.notification.DownloadFileNotifier
import com.zalvono.pssd.ui.notification.UploadFileNotifier
import com.zalvono.pssd.ui.upload.UploadTaskQueue
import com.zalvono.pssd.util.CacheFileManager
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.ConnectionLiveData
import com.zalvono.pssd.util.reorgmedia.ReorgMediaNotifier
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.pssd.util.reorgmedia.ReorgMediaStateRepository
import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val managerModule = module {
    single {
        UploadTaskQueue(get<PSSDRepository>(), get<ConnectionLiveData>())
    }
    single {
        BackupRuleHelper(androidContext())
    }
    single {
        LocalBackupChooseManager(androidContext(), get<BackupRuleHelper>())
    }
    single {
        LocalBackupFolderChooseAdapter(get<LocalBackupChooseManager>())
    }
    single {
        // This is the unqualified SharedPreferences binding. Any `get<SharedPreferences>()`
        // without a qualifier receives these default preferences, not the backup settings file.
        PreferenceManager.getDefaultSharedPreferences(androidContext())
    }
    // The qualifier keeps this binding from clashing with the default SharedPreferences above.
    // BeeBackupSettings asks for it by the same name, so the two strings must stay identical.
    single(named("synoBackupSettings")) {
        androidContext().getSharedPreferences("synoBackupSettingsPefs", Context.MODE_PRIVATE)
    }
    single {
        PSSDBackupCallbackHandler(get<PSSDRepository>())
    }
    single {
        // The BackupStatusManager passed in here is the same instance built further down, which
        // also depends on ConnectionLiveData and ReorgMediaStateRepository.
        PSSDBackupUploadManager(androidContext(), get<PSSDRepository>(), get<BackupStatusManager>())
    }
    single {
        BeeBackupSettings(get<SharedPreferences>(named("synoBackupSettings")))
    }
    single {
        BackupStatusManager(get<Context>(), get<ConnectionLiveData>(), get<ReorgMediaStateRepository>())
    }
    single() {
        BeeFont()
    }
    single {
        CompatibilityChecker()
    }
    single {
        ErrorHandlerManager(androidContext())
    }
    single {
        ConnectionLiveData(androidContext())
    }
    single {
        CacheFileManager(androidContext())
    }
    single {
        PairStateManager(get())
    }
    // Consumers must request this loader with the `thumbImageLoader` qualifier. VideoFrameDecoder
    // lets it decode a frame from video files. `allowHardware(false)` keeps the bitmaps in
    // ordinary memory rather than hardware bitmaps.
    single(named("thumbImageLoader")) {
        ImageLoader.Builder(get<Context>())
            .components(
                ComponentRegistry.Builder()
                    .add(VideoFrameDecoder.Factory())
                    .build()
            )
            .crossfade(true)
            .allowHardware(false)
            .build()
    }
    single {
        // `get()` resolves the Android Context, which WorkManager uses to find the app's single
        // instance.
        WorkManager.getInstance(get())
    }

    single {
        DownloadFileNotifier(get(), get<DownloadFileTaskRepository>())
    }
    single {
        UploadFileNotifier(get())
    }
    single {
        BeeFileConverter(get())
    }
    single {
        // Koin stores whatever `getInstance()` returns on first resolution and hands that same
        // object out afterwards.
        RelayResolveManager.getInstance()
    }

    // This entry is declared above the notifier and state repository it needs. That works because
    // dependencies are resolved when this manager is first requested, not when the module is
    // defined.
    single {
        ReorgMediaServiceManager(get<WorkManager>(), get<ReorgMediaNotifier>(), get<BackupStatusManager>(), get<ReorgMediaStateRepository>())
    }

    single {
        ReorgMediaNotifier(get())
    }

    single {
        ReorgMediaStateRepository(androidContext())
    }
}
