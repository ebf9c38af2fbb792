/*
 * Re-checks an already connected HttpsURLConnection against the library's own trust rules.
 * verifyCertificate acts only when the connection uses a SynoHostnameVerifier. It gathers the
 * server's X.509 chain through serverChainOf and derives an auth type from the negotiated cipher
 * suite through authTypeOf. It then passes both, with the host and both verifiers, to
 * CertificateVerifierHelper. A connection with no usable chain is rejected with a
 * CertificateException.
 */
package com.zalvono.sylibx.sycertificatemanager.helper;

import android.content.Context;

import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpsURLConnectionHelper {

    public static void verifyCertificate(Context context, boolean isDeviceLAN, String username, HttpsURLConnection httpsURLConnection, SynoTrustManager synoTrustManager) throws SSLException, CertificateException {
        // Any other verifier, or a missing URL, returns without any check.
        if (httpsURLConnection.getURL() == null || !(httpsURLConnection.getHostnameVerifier() instanceof SynoHostnameVerifier)) {
            return;
        }

        SynoHostnameVerifier synoHostnameVerifier = (SynoHostnameVerifier) httpsURLConnection.getHostnameVerifier();
        String hostname = httpsURLConnection.getURL().getHost();

        X509Certificate[] certificateChain = serverChainOf(httpsURLConnection);

        // Checked before authTypeOf runs, so the cipher suite is only read on a connection that
        // yielded certificates.
        if (certificateChain == null) {
            throw new CertificateException("asked to verify a connection that presented no certificate");
        } else {
            CertificateVerifierHelper.verifyCertificate(synoTrustManager, synoHostnameVerifier, hostname, certificateChain, authTypeOf(httpsURLConnection));
        }
    }

    private static X509Certificate[] serverChainOf(HttpsURLConnection httpsURLConnection) {
        Certificate[] raw;

        try {
            raw = httpsURLConnection.getServerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }
        if (raw == null) return null;

        List<X509Certificate> chain = new ArrayList<X509Certificate>(raw.length);
        for (Certificate cert : raw) {
            if (cert instanceof X509Certificate) {
                chain.add((X509Certificate) cert);
            }
        }
        // Non-X.509 entries are dropped, and a chain left empty counts as none.
        if (chain.isEmpty()) return null;
        return chain.toArray(new X509Certificate[0]);
    }

    private static String authTypeOf(HttpsURLConnection httpsURLConnection) {
        String cipherSuite = httpsURLConnection.getCipherSuite();
        if (cipherSuite != null) {
            // For example "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" yields "ECDHE_RSA"; a suite
            // lacking "_WITH_" or the "TLS_" prefix, or a null suite, yields "GENERIC".
            int withAt = cipherSuite.indexOf("_WITH_");
            if (withAt > 0 && cipherSuite.startsWith("TLS_")) {
                return cipherSuite.substring("TLS_".length(), withAt);
            }
        }
        return "GENERIC";
    }
}
