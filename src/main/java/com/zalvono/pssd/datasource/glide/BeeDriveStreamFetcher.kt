/*
 * Glide fetcher whose image URL is looked up asynchronously by a subclass's suspend `getImageUrl`.
 * `loadData` starts a coroutine in the given scope that resolves the URL and then drives one inner
 * `BeeDriveOkHttpStreamFetcher`. `cleanup` and `cancel` are forwarded to that inner fetcher.
 */
package com.zalvono.pssd.datasource.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call

abstract class BeeDriveStreamFetcher(
    client: Call.Factory,
    errorHandlerManager: ErrorHandlerManager,
    private val coroutineScope: CoroutineScope
) : DataFetcher<InputStream> {

    private var beeDriveOkHttpStreamFetcher: BeeDriveOkHttpStreamFetcher = BeeDriveOkHttpStreamFetcher(client, errorHandlerManager)

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        // `loadData` returns as soon as the coroutine is launched, and the callback fires later
        // from the coroutine or from the HTTP callbacks.
        coroutineScope.launch {
            val glideUrl = try {
                // A null URL and any exception from `getImageUrl` are both reported through the
                // callback, and the load stops there.
                val imageUrl = getImageUrl() ?: throw IllegalStateException("Image URL is null")
                GlideUrl(imageUrl)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
                return@launch
            }
            // The URL must be set before delegating, because the inner fetcher fails the load when
            // `url` is uninitialized.
            beeDriveOkHttpStreamFetcher.url = glideUrl
            beeDriveOkHttpStreamFetcher.loadData(priority, callback)
        }
    }

    override fun cleanup() {
        beeDriveOkHttpStreamFetcher.cleanup()
    }

    override fun cancel() {
        // Only the HTTP call is cancelled here; the coroutine resolving the URL is not.
        beeDriveOkHttpStreamFetcher.cancel()
    }

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    abstract suspend fun getImageUrl(): String?
}
