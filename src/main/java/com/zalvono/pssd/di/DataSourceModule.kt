/*
 * Registers the app's dependency graph with Koin as lazily created singletons: each `single` block
 * runs on its first `get()` and its result is reused. Each `get()` inside a block is resolved from
 * the other registrations by the requested type. Those include one Room database whose DAOs are
 * handed to the repositories, and a shared coroutine scope.
 */
package com.zalvono.pssd.di

import androidx.room.Room
import com.zalvono.pssd.datasource.BeeDriveDatabase
import com.zalvono.pssd.datasource.CachePhotoDataSource
import com.zalvono.pssd.datasource.FilesDataSource
import com.zalvono.pssd.datasource.RemoteFilesDataSource
import com.zalvono.pssd.datasource.RemotePhotosDataSource
import com.zalvono.pssd.datasource.local.dao.AllPhotoDAO
import com.zalvono.pssd.datasource.local.dao.BackupPhotoDAO
import com.zalvono.pssd.datasource.local.dao.DownloadFileTaskDAO
import com.zalvono.pssd.datasource.local.dao.DownloadGroupResultDAO
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.datasource.repo.SettingsRepository
import com.zalvono.pssd.datasource.repo.SettingsRepositoryImpl
import com.zalvono.pssd.repository.DownloadFileTaskRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.PhotosRepository
import com.zalvono.pssd.repository.RemoteFilesRepository
import com.zalvono.pssd.repository.ResourceRepository
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val remoteDataModule = module {

}

val repoModule = module {
    single {
        PSSDRepository()
    }

    single {
        FileHelperRepository()
    }

    single {
        ConfigRepository(androidContext(), get())
    }

    single {
        ResourceRepository(androidContext())
    }

    // The explicit type parameter registers this under the `FilesDataSource` interface, so
    // consumers asking for that interface receive this implementation.
    single<FilesDataSource> {
        RemoteFilesDataSource()
    }

    single<FilesRepository> {
        RemoteFilesRepository(get(), get())
    }

    single {
        PathRepository(get())
    }

    single {
        // `SupervisorJob` keeps one failed child coroutine from cancelling its siblings or the
        // scope itself. Any `get<CoroutineScope>()` receives this same instance.
        CoroutineScope(CoroutineName("ExternalScope") + SupervisorJob() + Dispatchers.Default)
    }

    single {
        // The first `get()` resolves the Android `Context` that Koin was started with. If the
        // stored database is at a version with no registered migration path, Room fails when
        // opening it.
        Room.databaseBuilder(get(), BeeDriveDatabase::class.java, "beedrive-database")
            .addMigrations(BeeDriveDatabase.MIGRATION_1_TO_2)
            .build()
    }

    single<DownloadFileTaskDAO> {
        // All four DAOs come from the one `BeeDriveDatabase` singleton, so they share its
        // connection and version.
        get<BeeDriveDatabase>().downloadFileTaskDAO()
    }

    single<DownloadGroupResultDAO> {
        get<BeeDriveDatabase>().downloadResultDAO()
    }

    single<AllPhotoDAO> {
        get<BeeDriveDatabase>().allPhotoListDAO()
    }

    single<BackupPhotoDAO> {
        get<BeeDriveDatabase>().backupPhotoListDAO()
    }

    single {
        DownloadFileTaskRepository(get(), get())
    }

    single<SettingsRepository> {
        SettingsRepositoryImpl(get())
    }

    single {
        CachePhotoDataSource(get(), get())
    }

    single {
        RemotePhotosDataSource()
    }

    single {
        PhotosRepository(get(), get())
    }
}
