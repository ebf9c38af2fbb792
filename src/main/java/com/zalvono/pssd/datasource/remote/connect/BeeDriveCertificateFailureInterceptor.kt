/*
 * Forwards each request and reports I/O failures of calls that were not canceled to a
 * BeeDriveCertificateVerifier.
 */
package com.zalvono.pssd.datasource.remote.connect

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class BeeDriveCertificateFailureInterceptor(
    private val clientName: String,
    private val verifier: BeeDriveCertificateVerifier
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return try {
            chain.proceed(request)
        } catch (e: IOException) {
            // Cancellation also surfaces as IOException, so it is kept out of the failure log.
            if (!chain.call().isCanceled()) {
                verifier.logFailure(
                    clientName,
                    request.url.encodedPath,
                    e
                )
            }
            // Rethrown so callers still see the original failure.
            throw e
        }
    }
}
