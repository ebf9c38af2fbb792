package com.zalvono.pssd.datasource.remote.base

import com.google.gson.Gson
import com.google.gson.JsonParseException
import retrofit2.Response
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()

    /**
     * Failures keep T so any failure can be returned where a NetworkResult<T> is expected.
     */
    sealed class Failure<T> : NetworkResult<T>() {
        data class ApiError<T>(val webApiError: WebApiError?) : Failure<T>() {
            val webApiErrorCode = webApiError?.code
            val webApiErrorMessage = webApiError?.message

            /**
             * The error in a parsed body is preferred. When the body or its error is null, the raw
             * error body is parsed instead.
             */
            constructor(retrofitResponse: Response<WebApiResponse<T>>) : this(
                retrofitResponse.body()?.error ?: retrofitResponse.getApiErrorFromErrorBody()
            )
        }

        data class HttpError<T>(val statusCode: Int, val message: String) : Failure<T>()

        data class Exception<T>(val exception: java.lang.Exception) : Failure<T>()
    }
}

/**
 * Retrieve [WebApiError] from response errorBody when [Response.isSuccessful] is false.
 */
private fun <T> Response<T>.getApiErrorFromErrorBody(): WebApiError? {
    return try {
        // A null error body gives Gson null input, so this returns null rather than throwing.
        Gson().fromJson(this.errorBody()?.string(), WebApiResponse::class.java)?.error
    } catch (e: JsonParseException) {
        null
    }
}

/**
 * Convert a [WebApiResponse] response into [NetworkResult].
 *
 * Returns [NetworkResult.Success] when [Response.isSuccessful] is true, [WebApiResponse.success] is `true` and [WebApiResponse.data] is not `null`.
 * Otherwise returns [NetworkResult.Failure.ApiError], or [NetworkResult.Failure.HttpError] when [Response.isSuccessful] is false.
 * The error of a successful response is passed to [ErrorHandlerManager.checkToRequestUnpair], and the result is logged before it is returned.
 */
suspend fun <T> Response<WebApiResponse<T>>.toNetworkResult(errorHandler: ErrorHandlerManager): NetworkResult<T> {

    return withContext(Dispatchers.IO) {
        when {
            this@toNetworkResult.isSuccessful -> {
                val body = this@toNetworkResult.body()
                // The unpair check runs before the success check, so it also sees errors in bodies
                // that carry data; body may be null here.
                errorHandler.checkToRequestUnpair(body?.error)
                val webApiData = body?.data

                // All three must hold: a body with success true but null data still becomes
                // ApiError.
                if (body != null && webApiData != null && body.success) {
                    NetworkResult.Success(webApiData)
                } else {
                    NetworkResult.Failure.ApiError(this@toNetworkResult)
                }
            }
            else -> NetworkResult.Failure.HttpError(this@toNetworkResult.code(), this@toNetworkResult.message())
        }
    }.also {
        // Logging runs after withContext returns, so it runs on the caller's dispatcher and covers
        // every outcome.
        this@toNetworkResult.logResult(it)
    }
}
