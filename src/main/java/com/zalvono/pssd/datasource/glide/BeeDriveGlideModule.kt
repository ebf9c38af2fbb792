/*
 * Glide app module that configures image loading for the app. applyOptions swaps in a custom disk
 * cache, and registerComponents appends three loaders that each produce an InputStream: one from a
 * GlideUrl, one from a BeePhotoImageModel and one from a BeeFileImageModel. Dependencies come from
 * Koin through lazy delegates and are resolved on first access, so Koin must be started before
 * Glide calls this module. All three loaders share the GlideImage-qualified HTTP client and the
 * error handler. The photo and file loaders also share the injected coroutine scope and both
 * repositories.
 */
package com.zalvono.pssd.datasource.glide

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.zalvono.pssd.datasource.glide.bee_file.BeeFileImageModel
import com.zalvono.pssd.datasource.glide.bee_file.BeeFileModelLoader
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoModelLoader
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.di.SyHttpClientType
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import com.zalvono.sylibx.syhttp3.SyHttpClient

import java.io.InputStream

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class BeeDriveGlideModule : AppGlideModule(), KoinComponent {

    /**
     * The named qualifier selects the GlideImage binding of SyHttpClient instead of an unqualified
     * one.
     */
    private val syHttpClient: SyHttpClient by inject(
        qualifier = named(SyHttpClientType.GlideImage),
    )
    private val coroutineScope: CoroutineScope by inject()
    private val filesRepository: FilesRepository by inject()
    private val fileHelperRepository: FileHelperRepository by inject()
    private val pathRepository: PathRepository by inject()
    private val errorHandlerManager: ErrorHandlerManager by inject()

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Replaces Glide's default disk cache location and size with those of
        // BeeDriveDiskCacheFactory.
        builder.setDiskCache(
            BeeDriveDiskCacheFactory(
                pathRepository = pathRepository,
            )
        )
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append puts each factory after any loaders already registered for the same model and
        // data classes, unlike prepend or replace.
        registry
            .append(
                GlideUrl::class.java,
                InputStream::class.java,
                BeeDriveOkHttpUrlLoader.Factory(
                    client = syHttpClient.client,
                    errorHandlerManager = errorHandlerManager,
                )
            )
            .append(
                BeePhotoImageModel::class.java,
                InputStream::class.java,
                BeePhotoModelLoader.Factory(
                    client = syHttpClient.client,
                    errorHandlerManager = errorHandlerManager,
                    coroutineScope = coroutineScope,
                    filesRepository = filesRepository,
                    fileHelperRepository = fileHelperRepository,
                )
            )
            .append(
                BeeFileImageModel::class.java,
                InputStream::class.java,
                BeeFileModelLoader.Factory(
                    client = syHttpClient.client,
                    errorHandlerManager = errorHandlerManager,
                    coroutineScope = coroutineScope,
                    filesRepository = filesRepository,
                    fileHelperRepository = fileHelperRepository,
                )
            )
    }

    /**
     * Returning false keeps Glide from also reading GlideModule declarations out of the manifest.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
