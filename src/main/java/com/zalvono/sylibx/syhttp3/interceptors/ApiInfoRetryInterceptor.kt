/*
 * Lets a SYNO.API.Info query call made at version 1 be repeated at a higher version. intercept
 * always sends the original request first. When the request carries the auto-retry header, it
 * reads the server's minVersion and maxVersion for SYNO.API.Info from the JSON reply and picks the
 * highest header version inside that range. If that version is above 1, it closes the first
 * response and sends a rebuilt request through the same chain. Any failed check returns the first
 * response unchanged.
 */
package com.zalvono.sylibx.syhttp3.interceptors

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ApiInfoRetryInterceptor : Interceptor {

    /**
     * This is a per-instance switch, while disableAll turns off every instance; both are read on
     * each intercept call.
     */
    var enabled = true

    private val gson = Gson()

    companion object {
        var disableAll = false

        private const val MAX_PEEK_BODY_SIZE = 1024 * 1024L // 1MB

        // header
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        // The header value must be a JSON array of integers, such as [1,2,3].
        const val HEADER_X_SYHTTP3_AUTO_RETRY_WITH_SUPPORTED_VERSIONS = "x-syhttp3-auto-retry-with-supported-versions"

        // multipart
        private const val MIME_TYPE_MULTI_PART_PREFIX = "multipart/"

        // params
        private const val PARAM_API = "api"
        private const val PARAM_METHOD = "method"
        private const val PARAM_VERSION = "version"

        // target api
        private const val TARGET_API = "SYNO.API.Info"
        private const val TARGET_METHOD = "query"
        private const val TARGET_VERSION = "1"

        // http method
        private const val HTTP_METHOD_GET = "GET"

        // json
        private const val KEY_SUCCESS = "success"
        private const val KEY_DATA = "data"
        private const val KEY_MIN_VERSION = "minVersion"
        private const val KEY_MAX_VERSION = "maxVersion"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // return original response if disabled
        if (!enabled || disableAll) {
            return response
        }

        // resolve supported versions from header
        val supportedVersionList = getSupportedVersionsFromHeader(request)

        // The request must also not be multipart, and its api, method and version parameters must
        // equal SYNO.API.Info, query and the exact string 1. Responses that are not 2xx are never
        // retried.
        if (
            shouldIntercept(supportedVersionList, request) &&
            response.isSuccessful
        ) {
            val body = tryReadBodyAsJson(response)

            // A missing, false or non-primitive success field leaves the response as it is.
            if (body == null || body[KEY_SUCCESS]?.takeIf { it.isJsonPrimitive }?.asBoolean != true) {
                return response
            }

            val serverVersionRange = findVersionRange(body, TARGET_API) ?: return response

            if (serverVersionRange.isOnlySupportV1) {
                return response
            }

            // Header [1,2,3] with a server range of 1..2 gives 2; header [4] with a range of 1..3
            // gives null, so there is no retry.
            val newVersion = getNewVersion(supportedVersionList, serverVersionRange) ?: return response

            val newRequest = buildRequestWithNewVersion(request, newVersion) ?: return response

            // Only retry when a version newer than v1 is available
            if (newVersion > 1) {
                // Close original response to prevent resource leak
                response.close()
                return chain.proceed(newRequest)
            }
        }

        return response
    }

    /**
     * Reads the app-supported API versions, serialized as a JSON array,
     * from the auto-retry header (header name matched case-insensitively).
     */
    private fun getSupportedVersionsFromHeader(request: Request): List<Int>? {
        // A value that is not an array, or that has a non-numeric element, throws during parsing
        // and becomes null, which shouldIntercept treats like a missing header.
        return request.headers.names().firstOrNull { headerName ->
            headerName.equals(HEADER_X_SYHTTP3_AUTO_RETRY_WITH_SUPPORTED_VERSIONS, true)
        }?.let { header ->
            request.header(header)?.let { versionList ->
                try {
                    gson.fromJson(versionList, JsonArray::class.java).map { it.asInt }
                } catch (ex: Throwable) {
                    null
                }
            }
        }
    }

    private fun shouldIntercept(appSupportedVersions: List<Int>?, request: Request): Boolean {
        return (
                !appSupportedVersions.isNullOrEmpty() && !isMultiPart(request) && isApiInfoV1(request)
                )
    }

    /**
     * GET reads the query parameter, while other methods only search a FormBody and return its
     * first field with that name, so JSON or multipart bodies yield null.
     */
    private fun extractParam(request: Request, key: String): String? {
        return if (request.method.equals(HTTP_METHOD_GET, true)) {
            request.url.queryParameter(key)
        } else {
            val body = request.body ?: return null
            if (body is FormBody) {
                for (i in 0 until body.size) {
                    if (body.name(i) == key) {
                        return body.value(i)
                    }
                }
                null
            } else {
                null
            }
        }
    }

    /**
     * Determines whether the given [request] contains a multipart body.
     */
    private fun isMultiPart(request: Request): Boolean {
        return request.header(HEADER_CONTENT_TYPE)?.contains(
            MIME_TYPE_MULTI_PART_PREFIX,
            true
        ) ?: false
    }

    private fun isApiInfoV1(request: Request): Boolean {
        return (extractParam(request, PARAM_API) == TARGET_API) &&
                (extractParam(request, PARAM_METHOD) == TARGET_METHOD) &&
                (extractParam(request, PARAM_VERSION) == TARGET_VERSION)
    }

    /**
     * Attempts to parse the response body as a JSON object.
     *
     * Returns the parsed [JsonObject] if successful, or null if parsing fails.
     */
    private fun tryReadBodyAsJson(response: Response): JsonObject? {
        return try {
            // peekBody copies at most MAX_PEEK_BODY_SIZE bytes without consuming the body, which
            // is why the original response can still be returned afterwards.
            val bodyString = response.peekBody(MAX_PEEK_BODY_SIZE).string()
            gson.fromJson(bodyString, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun findVersionRange(
        jsonObject: JsonObject,
        apiName: String
    ): ServerVersionRange? {
        return try {
            // getAsJsonObject returns null when the key is missing but throws when data is not an
            // object; the catch turns that, and a non-numeric asInt, into null.
            val apiInfo = jsonObject
                .getAsJsonObject(KEY_DATA)
                ?.getAsJsonObject(apiName)
                ?: return null

            val maxVersionElement = apiInfo.get(KEY_MAX_VERSION) ?: return null
            val minVersionElement = apiInfo.get(KEY_MIN_VERSION) ?: return null

            if (!minVersionElement.isJsonPrimitive || !maxVersionElement.isJsonPrimitive) {
                return null
            }

            ServerVersionRange(
                min = minVersionElement.asInt,
                max = maxVersionElement.asInt,
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun getNewVersion(
        appSupportedVersions: List<Int>?,
        serverVersionRange: ServerVersionRange,
    ): Int? {
        // Keeps the header versions that fall inside the inclusive server range and returns the
        // largest one; if none fall inside, maxOrNull gives null.
        return appSupportedVersions
            ?.filter { version ->
                version in serverVersionRange.intRange
            }
            ?.maxOrNull()
    }

    private fun buildRequestWithNewVersion(
        request: Request,
        newVersion: Int
    ): Request? {
        // setQueryParameter replaces every existing version value in the URL.
        return if (request.method.equals(HTTP_METHOD_GET, true)) {
            val url = request.url.newBuilder()
                .setQueryParameter(PARAM_VERSION, newVersion.toString())
                .build()

            request.newBuilder()
                .url(url)
                .build()
        } else {
            // A body that is not a form cannot be rewritten, so null means no retry. Form fields
            // keep their order, and every field named version gets the new value.
            val originalBody = request.body as? FormBody ?: return null
            val newFormBodyBuilder = FormBody.Builder()

            for (i in 0 until originalBody.size) {
                val paramName = originalBody.name(i)
                val newValue = if (paramName == PARAM_VERSION) {
                    newVersion.toString()
                } else {
                    originalBody.value(i)
                }
                newFormBodyBuilder.add(paramName, newValue)
            }

            request.newBuilder()
                .method(request.method, newFormBodyBuilder.build())
                .build()
        }
    }

    /**
     * In both initializers, min and max refer to the constructor parameters, so the values are
     * reordered: (3, 1) becomes min 1, max 3.
     */
    private class ServerVersionRange(min: Int, max: Int) {
        val max = kotlin.math.max(min, max)
        val min = kotlin.math.min(min, max)

        val intRange by lazy { this.min..this.max }

        /**
         * This is true for ranges such as 1..1 or 0..1, where no version above 1 exists to retry
         * with.
         */
        val isOnlySupportV1: Boolean
            get() = max == 1
    }

}
