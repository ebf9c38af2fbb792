/*
 * Builds log lines for API calls. Successes are logged at debug level and every failure kind at
 * error level, under a name that apiName reads from the request's api, method and version fields,
 * looking in a form body before the URL query. Exceptions appear as a bounded chain of class
 * names.
 */
package com.zalvono.pssd.datasource.remote.base

import com.zalvono.sylibx.applog.core.SyLog
import okhttp3.FormBody
import okhttp3.Request
import retrofit2.Response

private const val KEY_API = "api"
private const val KEY_METHOD = "method"
private const val KEY_VERSION = "version"

private const val TAG = "ApiResult"
private const val MAX_CAUSE_DEPTH = 5

/**
 * Logs the outcome of an API call.
 */
fun logApiResult(
    name: String,
    result: NetworkResult<*>
) {
    when (result) {
        is NetworkResult.Success -> SyLog.d("$TAG: $name ok")
        is NetworkResult.Failure.ApiError ->
            SyLog.e("$TAG: $name apiError code=${result.webApiErrorCode} message=${result.webApiErrorMessage}")

        is NetworkResult.Failure.HttpError ->
            SyLog.e("$TAG: $name httpError ${result.statusCode} ${result.message}")

        is NetworkResult.Failure.Exception ->
            SyLog.e("$TAG: $name exception=${result.exception.describeForLog()}")
    }
}

fun <T> Response<WebApiResponse<T>>.logResult(
    result: NetworkResult<T>
) = logApiResult(raw().request.apiName(), result)

fun Request.apiName(): String {
    val body = body as? FormBody
    // Without an api field the name falls back to the URL's encoded path, and a missing method or
    // version shows as ?.
    val api = body?.find(KEY_API) ?: url.queryParameter(KEY_API) ?: return url.encodedPath
    val method = body?.find(KEY_METHOD) ?: url.queryParameter(KEY_METHOD) ?: "?"
    val version = body?.find(KEY_VERSION) ?: url.queryParameter(KEY_VERSION) ?: "?"
    // Surrounding double quotes are trimmed from api and method but not from version.
    return "${api.unquoted()}::${method.unquoted()}::$version"
}

private fun FormBody.find(name: String): String? {
    val index = (0 until size).firstOrNull { this.name(it) == name }
    return index?.let(::value)
}

private fun String.unquoted(): String = trim('"')

internal fun Throwable.describeForLog(): String =
    causeChain().joinToString(separator = " <- ") { it.javaClass.simpleName }

/**
 * The chain stops after five levels, at a null cause, or at an exception that is its own cause.
 * For example, A caused by B prints as A <- B.
 */
internal fun Throwable.causeChain(): Sequence<Throwable> =
    generateSequence(this) { exception ->
        exception.cause.takeIf { it !== exception }
    }.take(MAX_CAUSE_DEPTH)
