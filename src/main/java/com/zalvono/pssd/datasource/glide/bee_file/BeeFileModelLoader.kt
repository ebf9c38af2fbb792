/*
 * Plugs file image models into Glide as a loader that yields input streams. For each request it
 * pairs the model, which serves directly as the cache key, with a new BeeFileStreamFetcher built
 * from the shared client, error handler, coroutine scope and repositories. The nested factory
 * holds those dependencies and builds loaders from them.
 */
package com.zalvono.pssd.datasource.glide.bee_file

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import kotlinx.coroutines.CoroutineScope
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.InputStream

class BeeFileModelLoader(
    private val client: Call.Factory,
    private val errorHandlerManager: ErrorHandlerManager,
    private val coroutineScope: CoroutineScope,
    private val filesRepository: FilesRepository,
    private val fileHelperRepository: FileHelperRepository
) : ModelLoader<BeeFileImageModel, InputStream> {

    override fun buildLoadData(
        model: BeeFileImageModel,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        // Width, height and options are ignored; the size requested comes from the model's
        // imageSize instead.
        return ModelLoader.LoadData(model, BeeFileStreamFetcher(client, errorHandlerManager, coroutineScope, filesRepository, fileHelperRepository, model))
    }

    /**
     * Accepts every model of this type without inspecting it.
     */
    override fun handles(model: BeeFileImageModel): Boolean = true

    class Factory(
        private val client: OkHttpClient,
        private val errorHandlerManager: ErrorHandlerManager,
        private val coroutineScope: CoroutineScope,
        private val filesRepository: FilesRepository,
        private val fileHelperRepository: FileHelperRepository
    ) : ModelLoaderFactory<BeeFileImageModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<BeeFileImageModel, InputStream> {
            // The OkHttpClient is handed on as a Call.Factory, which it implements.
            return BeeFileModelLoader(client, errorHandlerManager, coroutineScope, filesRepository, fileHelperRepository)
        }

        /**
         * Nothing is held that needs releasing, so teardown does no work.
         */
        override fun teardown() = Unit
    }
}
