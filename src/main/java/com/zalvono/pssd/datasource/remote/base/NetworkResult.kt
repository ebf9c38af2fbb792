package com.zalvono.pssd.datasource.remote.base

import com.google.gson.Gson
import com.google.gson.JsonParseException
import retrofit2.Response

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
