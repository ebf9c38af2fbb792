package com.zalvono.pssd.datasource.remote.base

import com.zalvono.pssd.ui.base.ErrorHandlerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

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
