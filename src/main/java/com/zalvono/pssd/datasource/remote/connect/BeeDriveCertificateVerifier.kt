/*
 * Wraps OkHttp clients in SyHttpClients whose SynoCertificateInterceptor checks certificates
 * against the user-entered address, and writes certificate diagnostics to SyLog. newVerifiedClient
 * registers each interceptor and records the configured inner client, and setUserInputAddress
 * later pushes address changes to every registered interceptor. Downgrade detection compares each
 * SyHttpClient's current inner client with the recorded one by identity. logConnection and
 * logFailure combine the address, the relay record's expected fingerprints and the certificate
 * library's current item. They deduplicate their lines through key sets guarded by the instance
 * lock.
 */
package com.zalvono.pssd.datasource.remote.connect

import android.content.Context
import com.zalvono.pssd.datasource.remote.base.causeChain
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor
import com.zalvono.sylibx.sycertificatemanager.util.CertificateDataUtil
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.syhttp3.TunnelCertificatePolicy
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.OkHttpClient

/**
 * Prefix shared with certificateRefusalLine, so connection lines and refusal lines can be filtered
 * together.
 */
const val CERTIFICATE_LOG_TAG = "BeeDriveCertificateVerifier"

/** Installs certificate verification on [SyHttpClient]s and logs certificate
 * diagnostics, checking presented fingerprints against the QuickConnect relay record.
 */
class BeeDriveCertificateVerifier(context: Context) {

    /**
     * Application context, so the verifier does not keep the passed-in context alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Holds every interceptor created, so setUserInputAddress can reach clients built before the
     * address was known.
     */
    private val interceptors = mutableListOf<SynoCertificateInterceptor>()

    /**
     * Pairs each SyHttpClient with the inner client that carried the installed trust manager, for
     * later identity comparison.
     */
    private val installations = mutableListOf<Pair<SyHttpClient, OkHttpClient>>()

    /**
     * Volatile because logConnection and qcAlias read it without taking the lock that
     * setUserInputAddress writes under.
     */
    @Volatile
    private var userInputAddress: String = ""

    /**
     * Both key sets grow for the life of the verifier and are only checked and added to inside
     * synchronized(this).
     */
    private val loggedConnections = mutableSetOf<String>()
    private val loggedFailures = mutableSetOf<String>()
    /**
     * One-way latch set by reportDowngradeOnce and never reset.
     */
    private var downgradeReported = false

    /** Wraps [okHttpClient] in a [SyHttpClient] with a [SynoCertificateInterceptor]
     * and records the resulting inner client so a later replacement can be detected. */
    @Synchronized
    fun newVerifiedClient(okHttpClient: OkHttpClient): SyHttpClient {
        val syHttpClient = SyHttpClient(okHttpClient)
        // Kept to confirm by identity that the interceptor swapped the socket factory and the
        // hostname verifier.
        val original = syHttpClient.client

        syHttpClient.tunnelCertificatePolicy = TunnelCertificatePolicy.KEEP_APP_CONFIGURATION
        // The interceptor receives the current address, which is empty until setUserInputAddress
        // runs; later changes reach it through this list.
        interceptors.add(SynoCertificateInterceptor(syHttpClient, appContext, userInputAddress))

        // The interceptor must have replaced both the trust manager and the hostname verifier.
        val cfg = syHttpClient.client
        if (cfg.sslSocketFactory === original.sslSocketFactory) {
            throw IllegalStateException(
                "SynoCertificateInterceptor did not install a trust manager; every " +
                    "connection would be checked against the platform CA store, which " +
                    "the BeeDrive certificate cannot pass",
            )
        }
        if (cfg.hostnameVerifier === original.hostnameVerifier) {
            throw IllegalStateException(
                "SynoCertificateInterceptor did not install a hostname verifier; every " +
                    "connection would be checked against CN=BeeDrive/SAN=127.0.0.1, " +
                    "which cannot match",
            )
        }
        // Recorded only after both checks pass; a failed install still leaves its interceptor in
        // interceptors.
        installations.add(syHttpClient to cfg)
        return syHttpClient
    }

    @Synchronized
    fun setUserInputAddress(address: String) {
        val trimmed = address.removePrefix("https://")
        if (trimmed.isEmpty() || address == userInputAddress) return

        userInputAddress = address
        interceptors.forEach { interceptor ->
            interceptor.updateUserInputAddress(address)
        }
    }

    /** null when the address is no QuickConnect id or no relay record is available. */
    fun expectedFingerprints(): List<String>? =
        qcAlias()?.let { connectionId ->
            RelayUtil.getRelayRecord(RelayRecordKey.getInstance(connectionId, true))?.let { record ->
                record.dSExpectedFingerPrints ?: emptyList()
            }
        }

    /**
     * Any client whose inner OkHttpClient is no longer the same object counts, even if the new one
     * is configured alike.
     */
    @Synchronized
    fun isSyHttpClientDowngraded(): Boolean = installations.any { (syHttpClient, cfg) ->
        syHttpClient.client !== cfg
    }

    /** Logs the downgrade at most once. */
    @Synchronized
    fun reportDowngradeOnce() {
        if (!downgradeReported && isSyHttpClientDowngraded()) {
            downgradeReported = true
            SyLog.e("BeeDriveCertificateVerifier: a SyHttpClient was replaced after certificate verification was installed on it, so requests through it accept any certificate")
        }
    }

    /** Fingerprint of the certificate the library currently uses for the address. */
    private fun lastExaminedFingerprint(): String? =
        CertificateStorageManager.getCurrentUsedCertificateItem(userInputAddress)?.sha256?.normalized()

    /**
     * Logs a connection once per distinct state. The hash is taken from the handshake
     * certificate when there is one, otherwise from the library's current certificate.
     */
    fun logConnection(
        clientName: String,
        endpoint: String,
        certificate: X509Certificate?,
        handshakeState: String,
    ) {
        val fromHandshake = certificate?.sha256()
        // With no handshake certificate, or when hashing fails, the library's current item for the
        // address is used and source reads "trustManager".
        val presented = fromHandshake ?: lastExaminedFingerprint()
        val source = if (fromHandshake != null) "handshake" else "trustManager"
        val downgraded = isSyHttpClientDowngraded()

        // The downgrade state is part of the key, so a later downgrade logs the same endpoint
        // again; only the check-and-add is locked, and the log call runs outside it.
        val dedupKey = "$clientName|$endpoint|$presented|$downgraded"
        synchronized(this) {
            if (!loggedConnections.add(dedupKey)) return
        }

        // A missing relay record and a record without fingerprints both appear as an empty list.
        val expected = expectedFingerprints() ?: emptyList()
        val matched = presented != null && presented in expected
        val acceptedBy = when {
            // Standard validation is reported ahead of a fingerprint match when both hold.
            standardValidationPassed() -> "standardValidation"
            matched -> "quickConnectFingerprint"
            else -> "unknown"
        }

        SyLog.i(
            "$CERTIFICATE_LOG_TAG: [$clientName] $endpoint presented $presented (via $source), " +
                "expected $expected, match=$matched, acceptedBy=$acceptedBy, " +
                "downgraded=$downgraded ($handshakeState)",
        )
    }

    /** Logs only certificate refusals, and only once per distinct state. */
    fun logFailure(clientName: String, requestedPath: String, throwable: Throwable) {
        // Failures with no SSL or certificate exception in their cause chain return before any
        // lookup.
        if (!isCertificateFailure(throwable)) return

        val connectivity = resolvedConnectivity()
        val presented = lastExaminedFingerprint()
        val expected = expectedFingerprints() ?: emptyList()

        // The key leaves out the requested path, so the same refusal seen on different paths is
        // logged once.
        val dedupKey = "$clientName|$presented|$expected|$connectivity"
        synchronized(this) {
            if (!loggedFailures.add(dedupKey)) return
        }

        val standardPassed = standardValidationPassed()

        val downgraded = isSyHttpClientDowngraded()
        SyLog.e(
            certificateRefusalLine(
                clientName, requestedPath, connectivity, presented, expected,
                standardPassed, downgraded, throwable,
            ),
        )
    }

    private fun standardValidationPassed(): Boolean = CertificateStorageManager.isLegalCertificate()

    private fun resolvedConnectivity(): Int? =
        qcAlias()?.let { connectionId ->
            RelayUtil.getRelayRecord(RelayRecordKey.getInstance(connectionId, true))?.connectivity
        }

    private fun qcAlias(): String? {
        val address = userInputAddress.removePrefix("https://")
        return address.takeIf { it.isNotEmpty() && RelayUtil.isQuickConnectId(it) }
    }

    private fun X509Certificate.sha256(): String? =
        runCatching { CertificateDataUtil.toSHA256String(this).normalized() }.getOrNull()

    /**
     * isCertificateFailure walks causeChain, so an SSLHandshakeException wrapped in another
     * exception still counts; null gives false.
     */
    companion object {
        // True when an SSL or certificate exception appears anywhere in the cause chain.
        internal fun isCertificateFailure(throwable: Throwable?): Boolean =
            throwable?.causeChain()?.any { failure ->
                failure is SSLPeerUnverifiedException ||
                    failure is SSLHandshakeException ||
                    failure is CertificateException
            } ?: false
    }
}

/** Strips spaces and lowercases a fingerprint for comparison. */
private fun String.normalized(): String = replace(" ", "").lowercase()
