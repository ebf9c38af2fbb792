/*
 * Gives repositories shared helpers: both API-call wrappers pass the Retrofit call and an injected
 * ErrorHandlerManager to the imported functions of the same names, and getErrorMsg reads a string
 * resource through an injected Context. Koin resolves both dependencies lazily, on first use.
 */
package com.zalvono.pssd.datasource.repo

import android.content.Context
import androidx.annotation.StringRes
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.extension.safeApiCall
import com.zalvono.pssd.extension.unsafeApiCall
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

abstract class BaseRepository : KoinComponent {
    private val context: Context by inject()

    private val errorHandler: ErrorHandlerManager by inject()

    suspend fun <T> safeApiCall(apiCall: suspend () -> Response<WebApiResponse<T>>): NetworkResult<T> {
        // The two-argument call matches the imported function, not this one-argument member, so it
        // does not recurse.
        return safeApiCall(errorHandler, apiCall)
    }

    suspend fun <T> unsafeApiCall(apiCall: suspend () -> Response<WebApiResponse<T>>): NetworkResult<T> {
        return unsafeApiCall(errorHandler, apiCall)
    }

    fun getErrorMsg(@StringRes resId: Int): String = context.getString(resId)
}
