/*
 * Loads an image for Glide over OkHttp, then checks whether the body is really a JSON API error
 * before handing it over. The caller sets `url` through a constructor or the setter, then calls
 * `loadData`. `loadData` stores the callback and enqueues the request through the Firebase
 * Performance wrapper, and `onResponse` or `onFailure` reports back through that callback. A
 * successful body is read fully into memory: if it parses as a `WebApiResponse` with success
 * false, it is mapped to an exception, and otherwise its bytes are delivered as a fresh stream.
 * `cleanup` closes the kept stream and body and drops the callback.
 */
package com.zalvono.pssd.datasource.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.ContentLengthInputStream
import com.bumptech.glide.util.Preconditions
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.exceptions.GenerateThumbnailFailedException
import com.zalvono.pssd.extension.toByteArray
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class BeeDriveOkHttpStreamFetcher(
    private val client: Call.Factory,
    private val errorHandlerManager: ErrorHandlerManager
) : DataFetcher<InputStream>, Callback {
    // Setter Injection
    lateinit var url: GlideUrl

    /**
     * Kept only so that `cleanup` can close the stream handed to Glide.
     */
    private var stream: InputStream? = null
    /**
     * Kept so that `cleanup` can close the response body after delivery or failure.
     */
    private var responseBody: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null

    // call may be accessed on the main thread while the object is in use on other threads.
    @Volatile
    private var call: Call? = null

    private val gson by lazy { Gson() }

    constructor(client: Call.Factory, errorHandlerManager: ErrorHandlerManager, url: GlideUrl) : this(
        client,
        errorHandlerManager
    ) {
        this.url = url
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        // `url` is lateinit, so reading it unset would throw; the failure is reported through the
        // callback instead.
        if (!::url.isInitialized) {
            callback.onLoadFailed(IllegalStateException("The GlideUrl doesn't be initialized."))
            return
        }

        val requestBuilder = Request.Builder().url(url.toStringUrl())
        // Every header attached to the `GlideUrl` is copied onto the request.
        for ((key, value) in url.headers) {
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder.build()
        // Stored before enqueueing, because `onResponse` and `onFailure` run on another thread and
        // read this field.
        this.callback = callback

        call = client.newCall(request)
        // The call is asynchronous, so `loadData` returns at once and the outcome arrives in
        // `onResponse` or `onFailure`.
        call?.let { FirebasePerfOkHttpClient.enqueue(it, this) }
    }

    override fun cleanup() {
        try {
            // A close failure is swallowed so that the body is still closed and the callback still
            // cleared.
            stream?.close()
        } catch (e: IOException) {
            // Ignored
        }
        responseBody?.close()
        // With the callback cleared, a response that arrives after cleanup reaches no one.
        callback = null
    }

    override fun cancel() {
        // `call` is null if `loadData` never got as far as creating it; in that case nothing is
        // cancelled.
        call?.cancel()
    }

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun onFailure(call: Call, e: IOException) {
        callback?.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        responseBody = response.body

        if (response.isSuccessful) {
            // `checkNotNull` throws if the response has no body.
            val contentLength = Preconditions.checkNotNull(responseBody).contentLength()
            val contentLengthInputStream: InputStream =
                ContentLengthInputStream.obtain(responseBody!!.byteStream(), contentLength)

            val result = try {
                // The whole body is read into memory here, and a read error is reported as the
                // load failure.
                contentLengthInputStream.checkErrorResponse()
            } catch (e: IOException) {
                callback?.onLoadFailed(e)
                return
            }

            if (result.isSuccessful) {
                stream = result.stream

                callback?.onDataReady(result.stream)
            } else {
                // The error, which may be null, is passed to the error handler before it is turned
                // into an exception.
                errorHandlerManager.checkToRequestUnpair(result.error)

                val errorMessage: String = if (result.error != null) {
                    "code: ${result.error.code}, message: ${result.error.message}"
                } else {
                    "It's an error response."
                }

                // For example, error code 1003 gives `FileNotFoundException("code: 1003, message:
                // …")`, and a null error falls to `IllegalStateException("It's an error
                // response.")`.
                val exception = when (result.error?.code) {
                    1003 -> FileNotFoundException(errorMessage)
                    1000 -> GenerateThumbnailFailedException(errorMessage)
                    else -> IllegalStateException(errorMessage)
                }

                callback?.onLoadFailed(exception)
            }
        } else {
            // A non-2xx status, for example 404, fails with an `HttpException` carrying the status
            // message and code.
            callback?.onLoadFailed(HttpException(response.message, response.code))
        }
    }

    // A body that parses as a WebApiResponse with success = false is an error; anything else is image data.
    private fun InputStream.checkErrorResponse(): CheckErrorResponseResult {
        // Buffering into bytes lets the body be parsed once as JSON and then read again as image
        // data.
        val inputStreamBytes = toByteArray()

        ByteArrayInputStream(inputStreamBytes).use { tempStream ->
            val tempStreamReader = InputStreamReader(tempStream)
            val webApiResponseType = object : TypeToken<WebApiResponse<*>>() {}.type

            val webApiResponse = try {
                // Image bytes that are not JSON make the parser throw, and that is treated as "not
                // an error response".
                gson.fromJson<WebApiResponse<*>?>(tempStreamReader, webApiResponseType)
            } catch (e: Exception) {
                null
            }

            // A body that parses with success true also falls through, so it is delivered as data.
            if (webApiResponse != null) {
                if (!webApiResponse.success) {
                    return CheckErrorResponseResult(
                        isSuccessful = false,
                        stream = null,
                        error = webApiResponse.error
                    )
                }
            }
        }

        // A new stream over the same bytes is needed because the parser consumed `tempStream`.
        return CheckErrorResponseResult(
            isSuccessful = true,
            stream = ByteArrayInputStream(inputStreamBytes),
            error = null
        )
    }
}
