package com.zalvono.pssd.datasource.remote.connect

import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import java.net.ConnectException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {

    /**
     * A 403, a ConnectException or an IllegalArgumentException each trigger one retry; a failure
     * of that retry propagates to the caller.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            val response = chain.proceed(request)
            if (response.code == 403) {
                response.close()
                // Trigger refresh of QuickConnect address by calling into SynoLib
                retryAfterCheckQuickConnect(chain)
            } else {
                response
            }
        } catch (e: ConnectException) {
            // Trigger refresh of QuickConnect address by calling into SynoLib
            retryAfterCheckQuickConnect(chain)
        } catch (e: IllegalArgumentException) {
            retryAfterCheckQuickConnect(chain)
        }
    }

    private fun retryAfterCheckQuickConnect(chain: Interceptor.Chain): Response {
        // The refresh occurs in SynoLib
        RelayResolveManager.getInstance().checkQuickConnectMemoryCache()
        // Retry request
        return chain.proceed(chain.request())
    }

}
