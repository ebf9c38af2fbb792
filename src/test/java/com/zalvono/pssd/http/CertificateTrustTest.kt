/*
 * Checks how a self-signed device certificate is trusted. A local HTTPS server presents the
 * certificate to an OkHttp client wrapped by BeeDriveCertificateVerifier. The handshake fails
 * until the user's choice is stored in CertificateStorageManager, and after that the same client
 * succeeds. SynoTrustManager is tested separately: it refuses the certificate until a relay record
 * with the same host name carries its SHA-256 fingerprint.
 */
package com.zalvono.pssd.http

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateVerifier
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager
import com.zalvono.sylibx.sycertificatemanager.util.CertificateDataUtil
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CertificateTrustTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A 2048-bit RSA pair, made fresh for each test instance, signs the certificate and backs the
     * server.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(
            X500Name("CN=test-device"), BigInteger.ONE, Date(System.currentTimeMillis() - 60_000),
            Date(System.currentTimeMillis() + 86_400_000), X500Name("CN=test-device"), keyPair.public,
        ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
    )
    /**
     * Null until startServer runs, so stop() does nothing in tests that never start the server.
     */
    private var server: HttpsServer? = null

    @After
    fun stop() {
        server?.stop(0)
    }

    private fun startServer(): Int {
        // An empty in-memory PKCS12 store holding the private key with a one-certificate chain;
        // the same PASSWORD protects the entry and opens it in the KeyManagerFactory.
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("device", keyPair.private, PASSWORD, arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }.keyManagers
        // No trust managers are given because the server never checks client certificates.
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        // Port 0 lets the system choose a free port, which the method returns; a backlog of 0 uses
        // the system default.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // Every path answers 200 with a two-byte body, "ok", whose length matches the declared
            // 2.
            createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("ok".toByteArray()) } }
            start()
            server = this
        }.address.port
    }

    @Test
    fun selfSignedDeviceIsRefusedUntilTheUserTrustsIt() {
        val address = "https://127.0.0.1:${startServer()}"
        val verifier = BeeDriveCertificateVerifier(context)
        // The client is built before the address is set; the verifier is expected to use the
        // address it holds at handshake time.
        val client = verifier.newVerifiedClient(OkHttpClient()).client
        verifier.setUserInputAddress(address)
        val request = Request.Builder().url("$address/").build()

        // With nothing stored, the self-signed chain is refused during the TLS handshake.
        assertThrows(javax.net.ssl.SSLException::class.java) { client.newCall(request).execute() }
        assertFalse(CertificateStorageManager.isLegalOrTrustedCertificate())

        // Storing the certificate for this address stands for the user's approval; the same client
        // is then reused without being rebuilt.
        CertificateStorageManager.getInstance(context).addCertificate(CertificateItem.Builder().parse(certificate, address).build())
        client.newCall(request).execute().use { assertEquals("ok", it.body!!.string()) }
        assertTrue(CertificateStorageManager.isLegalOrTrustedCertificate())
    }

    @Test
    fun quickConnectCertificateIsTrustedByItsRelayFingerprint() {
        val trustManager = SynoTrustManager(context, "https://mydevice")
        // With no relay record the certificate is refused.
        assertThrows(CertificateException::class.java) { trustManager.checkServerTrusted(arrayOf(certificate), "RSA") }

        RelayUtil.setRelayRecord(RelayRecord("mydevice", true, null, null, null, null).apply {
            dSExpectedFingerPrints = listOf(CertificateDataUtil.toSHA256String(certificate))
        })
        trustManager.checkServerTrusted(arrayOf(certificate), "RSA")
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
