// Working replacement: installs the certificate library's trust manager and hostname verifier on a
// SyHttpClient, for the address the user typed.
package com.zalvono.sylibx.sycertificatemanager.interceptor

import android.content.Context
import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager
import com.zalvono.sylibx.syhttp3.SyHttpClient
import javax.net.ssl.SSLContext

class SynoCertificateInterceptor(syHttpClient: SyHttpClient, context: Context, userInputAddress: String) {
    private val trustManager = SynoTrustManager(context, userInputAddress)
    private val hostnameVerifier = SynoHostnameVerifier(context, userInputAddress)

    init {
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        syHttpClient.client = syHttpClient.client.newBuilder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .hostnameVerifier(hostnameVerifier)
            .build()
    }

    fun updateUserInputAddress(address: String) {
        trustManager.updateUserInputAddress(address)
        hostnameVerifier.updateUserInputAddress(address)
    }
}
