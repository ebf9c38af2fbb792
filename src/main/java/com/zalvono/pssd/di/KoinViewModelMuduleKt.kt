/*
 * Declares a Koin module that tells the dependency container how to build each screen's view
 * model. Every entry is a factory, so each request yields a new instance, and every get() argument
 * is filled by resolving the matching constructor parameter's type from the definitions loaded
 * alongside this module. The photos view model is registered twice under different qualifiers, so
 * callers pick a variant by name.
 */
package com.zalvono.pssd.di

import androidx.work.WorkManager
import com.zalvono.pssd.datasource.remote.converter.BeeFileConverter
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.datasource.repo.SettingsRepository
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.lib.backup.PSSDBackupUploadManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupChooseManager
import com.zalvono.pssd.old.folder.chooser.LocalBackupFolderChooseViewModel
import com.zalvono.pssd.old.pair.QRCodeScannerViewModel
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.PhotosRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.backup.BackupSettingViewModel
import com.zalvono.pssd.ui.backup.folder.RemoteBackupFolderChooseViewModel
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.BaseBeeDriveViewModel
import com.zalvono.pssd.ui.base.PairStateManager
import com.zalvono.pssd.ui.betaprogram.BetaProgramViewModel
import com.zalvono.pssd.ui.files.FilesViewModel
import com.zalvono.pssd.ui.home.HomeViewModel
import com.zalvono.pssd.ui.homemain.HomeMainViewModel
import com.zalvono.pssd.ui.info.FileInfoViewModel
import com.zalvono.pssd.ui.lightbox.LightboxViewModel
import com.zalvono.pssd.ui.notification.DownloadFileNotifier
import com.zalvono.pssd.ui.photos.PhotosType
import com.zalvono.pssd.ui.photos.PhotosViewModel
import com.zalvono.pssd.ui.settings.SettingsViewModel
import com.zalvono.pssd.ui.share_extension.ShareExtensionViewModel
import com.zalvono.pssd.ui.speed_mode.SpeedUpViewModel
import com.zalvono.pssd.ui.upload.UploadQueueViewModel
import com.zalvono.pssd.ui.upload.UploadTaskQueue
import com.zalvono.pssd.ui.wizard.WizardBackupViewModel
import com.zalvono.pssd.ui.wizard.WizardViewModel
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * This module must be loaded into Koin at startup together with the modules that supply the
 * repositories and managers these constructors take. A get() with nothing to resolve fails only
 * when that view model is first requested, not when the module loads.
 */
val viewModelModule = module {
    // Each get() fills one constructor parameter by that parameter's type, so adding or removing a
    // constructor parameter means adding or removing a get() here.
    factory { WizardViewModel(get()) }
    factory { QRCodeScannerViewModel() }
    factory { WizardBackupViewModel() }
    factory { BackupSettingViewModel(get(), get(), get(), get(), get(), get()) }
    factory { BaseBeeDriveViewModel() }
    factory { RemoteBackupFolderChooseViewModel() }
    factory { HomeMainViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { FileInfoViewModel(get(), get(), get()) }
    factory { UploadQueueViewModel(get()) }
    factory { LocalBackupFolderChooseViewModel(get(), get()) }
    factory { SpeedUpViewModel(get(), get()) }
    factory { HomeViewModel() }
    factory { FilesViewModel(get(), get(), get(), get()) }
    // Without the named qualifier, the two PhotosViewModel definitions would clash on the same
    // type. Callers must request named(PhotosType.Backup) to get this one, whose first argument is
    // fixed to Backup.
    factory(named(PhotosType.Backup)) { PhotosViewModel(PhotosType.Backup, get(), get(), get(), get(), get()) }
    // This takes the same five resolved dependencies as the Backup variant. Only the fixed
    // PhotosType argument and the qualifier differ.
    factory(named(PhotosType.All)) { PhotosViewModel(PhotosType.All, get(), get(), get(), get(), get()) }
    // Because this is a factory, AppViewModel is not shared. Code that needs one common instance
    // must keep the reference it was given rather than request it again.
    factory { AppViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { SettingsViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ShareExtensionViewModel(get(), get(), get(), get()) }
    factory { LightboxViewModel(get(), get(), get(), get(), get()) }
    factory { BetaProgramViewModel(get(), get()) }
}
