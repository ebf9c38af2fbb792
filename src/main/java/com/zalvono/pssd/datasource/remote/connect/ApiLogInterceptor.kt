package com.zalvono.pssd.datasource.remote.connect

import com.zalvono.pssd.datasource.remote.base.apiName
import com.zalvono.pssd.datasource.remote.base.describeForLog
import com.zalvono.sylibx.applog.core.SyLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each call by its api name with the HTTP status, or the failure's class names; the request
 * goes on unchanged.
 */
class ApiLogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            chain.proceed(request).also { SyLog.d("ApiLog: ${request.apiName()} http=${it.code}") }
        } catch (e: IOException) {
            SyLog.e("ApiLog: ${request.apiName()} exception=${e.describeForLog()}")
            throw e
        }
    }
}
