/*
 * Glide model loader that accepts every `GlideUrl` and builds a new `BeeDriveOkHttpStreamFetcher`
 * for each load, sharing one client and error handler. Its `Factory` hands those shared objects to
 * each loader it builds.
 */
package com.zalvono.pssd.datasource.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import java.io.InputStream
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * An [ModelLoader] for translating [GlideUrl] to
 * [InputStream] data using a [OkHttpClient].
 */
class BeeDriveOkHttpUrlLoader(
    private val client: Call.Factory,
    private val errorHandlerManager: ErrorHandlerManager
) : ModelLoader<GlideUrl, InputStream> {
    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream>? {
        // The model itself serves as the cache key, and width, height and options are ignored.
        return ModelLoader.LoadData(model, BeeDriveOkHttpStreamFetcher(client, errorHandlerManager, model))
    }

    /**
     * Claims every `GlideUrl`, so this loader is used for all such models it is registered for.
     */
    override fun handles(url: GlideUrl): Boolean {
        return true
    }

    /**
     * A factory for [BeeDriveOkHttpUrlLoader]s.
     */
    class Factory(
        private val client: OkHttpClient,
        private val errorHandlerManager: ErrorHandlerManager
    ) : ModelLoaderFactory<GlideUrl, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return BeeDriveOkHttpUrlLoader(client, errorHandlerManager)
        }

        /**
         * Nothing is released here, since the client outlives the loaders built from it.
         */
        override fun teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
