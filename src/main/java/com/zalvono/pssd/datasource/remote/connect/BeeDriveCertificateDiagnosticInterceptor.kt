/*
 * Logs each request's endpoint and leaf server certificate to a BeeDriveCertificateVerifier, then
 * forwards the request unchanged.
 */
package com.zalvono.pssd.datasource.remote.connect

import java.security.cert.X509Certificate
import okhttp3.Interceptor
import okhttp3.Response

class BeeDriveCertificateDiagnosticInterceptor(
    private val clientName: String,
    private val verifier: BeeDriveCertificateVerifier
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Null when there is no connection, as for an application interceptor; the log then shows
        // connection=false and zero certificates.
        val connection = chain.connection()
        val handshake = connection?.handshake()
        val peerCertificates = handshake?.peerCertificates.orEmpty()

        // Runs before proceed, so it sees the existing connection; the first peer certificate is
        // passed, or null if absent or not X.509.
        verifier.logConnection(
            clientName,
            "${request.url.scheme}://${request.url.host}:${request.url.port}",
            peerCertificates.firstOrNull() as? X509Certificate,
            "connection=${connection != null}, handshake=${handshake?.tlsVersion}, peerCertificates=${peerCertificates.size}"
        )

        return chain.proceed(request)
    }
}
