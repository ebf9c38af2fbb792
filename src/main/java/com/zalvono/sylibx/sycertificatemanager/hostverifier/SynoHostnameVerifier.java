package com.zalvono.sylibx.sycertificatemanager.hostverifier;

import android.content.Context;
import android.util.Log;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Applies strict hostname matching to the leaf certificate. It still accepts a mismatch when the
 * user has stored that certificate as trusted, or when the QuickConnect handler allows it. Every
 * check writes its outcome to CertificateStorageManager.
 */
public class SynoHostnameVerifier implements HostnameVerifier {
    private final String TAG = "SynoHostnameVerifier";

    /**
     * Volatile so that a later updateUserInputAddress is seen by verify calls on other threads.
     * Each verification reads it once into its Handshake.
     */
    private volatile String mUserInputAddress;
    private final Context mContext;
    private final StrictHostnameVerifier mStrictHostnameVerifier = new StrictHostnameVerifier();

    // last handshake seen by verify(String, SSLSession), used by the deprecated verify(String)
    private volatile Handshake mLastHandshake = null;

    public SynoHostnameVerifier(Context context, String userInputAddress) {
        // Only the application context is kept, so a passed-in Activity is not retained.
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;
    }

    /**
     * Sets the latest (userInputServer / userInputAddress) for instance reusability
     *
     * @param userInputAddress userInputServer/userInputAddress
     */
    public void updateUserInputAddress(String userInputAddress) {
        mUserInputAddress = userInputAddress;
    }

    /**
     * javax.net.ssl.HostnameVerifier implementation.
     *
     * @param hostname the host name being verified
     * @param session  The existing (SSL) session between the server and the client.
     *                 The session contains all information about the (server)
     *                 the client was connected to, the crypto settings used as
     *                 well as the certificate chain.
     * @return return true if the certificate is acceptable.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Capture this connection's certificate by value, then verify from that local alone.
        Handshake handshake = new Handshake(peerCertificateOf(session), mUserInputAddress);
        // Published before verifying, so the deprecated verify(String) sees this handshake even
        // when it fails.
        mLastHandshake = handshake;
        try {
            verify(hostname, handshake);
            return true;
        } catch (SSLException e) {
            return false;
        }
    }

    /**
     * @deprecated verifies against the certificate of the last handshake seen by
     * {@link #verify(String, SSLSession)}; pass the certificate explicitly via
     * {@link #verify(String, X509Certificate)} instead.
     * Verify the given hostname against self implement logic.
     * Does nothing if no handshake has been seen yet.
     */
    @Deprecated
    public void verify(String hostname) throws SSLException {
        // Read once, so a concurrent handshake cannot replace it between the null check and its
        // use.
        Handshake handshake = mLastHandshake;
        if (handshake == null) {
            Log.e(TAG, "verify(host) before any handshake on this instance; nothing was checked");
            return;
        }
        verify(hostname, handshake);
    }

    /**
     * Verify the given certificate and hostname against self implement logic.
     */
    public void verify(String hostname, X509Certificate x509Certificate) throws SSLException {
        // Null is rejected here, before a Handshake is built.
        if (x509Certificate == null) {
            throw new SSLException("asked to verify a host against a connection that presented no certificate");
        }
        verify(hostname, new Handshake(x509Certificate, mUserInputAddress));
    }

    /**
     * Verifies the hostname against the certificate captured in the given handshake snapshot
     * and records the result in {@link CertificateStorageManager}.
     *
     * @param hostname  the host being verified
     * @param handshake the per-handshake snapshot (must not be null)
     * @throws SSLException if the verify failed
     */
    private void verify(String hostname, Handshake handshake) throws SSLException {
        X509Certificate x509Certificate = handshake.certificate;
        // Null comes from a null session, an empty or unverified peer chain, or a non-X509 leaf.
        if (x509Certificate == null) {
            Log.e(TAG, "handshake carried no certificate; the host was not checked");
            throw new SSLException("asked to verify a host against a connection that presented no certificate");
        }
        String userInputServer = handshake.userInputAddress;

        // The current item is recorded before the check, so it is available even when verification
        // throws.
        CertificateItem currentCertificateItem = new CertificateItem.Builder().parse(x509Certificate, userInputServer).build();

        // set current certificate item
        CertificateStorageManager.setCurrentCertificateItemIfNecessary(userInputServer, currentCertificateItem);

        boolean isLegalCertificate = true;
        boolean isLegalOrTrustedCertificate = true;
        try {
            // Only the hostname match is checked here. Chain trust is left to the trust manager.
            mStrictHostnameVerifier.verify(hostname, x509Certificate);
        } catch (SSLException e) {
            isLegalCertificate = false;
            // The stored-trust list is consulted first. The QuickConnect handler runs only when
            // the certificate is not stored.
            boolean bContainCurrentCertificate = checkInvalidCertificateTrustedByUser(currentCertificateItem);

            if (!bContainCurrentCertificate) {
                boolean bVerifyCertificateRegardlessInvalid = CertificateVerifierHelper.onHandleQuickConnectCertificateRelatedException(mContext, userInputServer, x509Certificate);

                if (!bVerifyCertificateRegardlessInvalid) {
                    isLegalOrTrustedCertificate = false;
                    throw e;
                }
            }
        } finally {
            // Both flags are written on every call, true values included. A match gives true/true.
            // An accepted mismatch gives false/true. A rejection gives false/false and rethrows.
            setIsLegalCertificate(isLegalCertificate);
            setIsLegalOrTrustedCertificate(isLegalOrTrustedCertificate);
        }
    }

    private boolean checkInvalidCertificateTrustedByUser(CertificateItem currentCertificateItem) {
        return getCertificateStorageManager().containCertificate(currentCertificateItem);
    }

    private void setIsLegalCertificate(boolean isLegalCertificate) {
        CertificateStorageManager.setIsLegalCertificate(isLegalCertificate);

        if (!isLegalCertificate) {
            Log.e(TAG, "SynoHostnameVerifier verify fail");
        }
    }

    private void setIsLegalOrTrustedCertificate(boolean isLegalOrTrustedCertificate) {
        CertificateStorageManager.setIsLegalOrTrustedCertificate(isLegalOrTrustedCertificate);
    }

    private CertificateStorageManager getCertificateStorageManager() {
        return CertificateStorageManager.getInstance(mContext);
    }

    /**
     * The handshake artifacts of one verification: the remote leaf certificate plus the user-entered address.
     */
    private static final class Handshake {
        private final X509Certificate certificate;
        private final String userInputAddress;

        private Handshake(X509Certificate certificate, String userInputAddress) {
            this.certificate = certificate;
            this.userInputAddress = userInputAddress;
        }
    }

    /**
     * Extracts the leaf certificate presented in the given session. The peer certificates are
     * ordered leaf -> root, so index 0 is the remote server's own (leaf) certificate.
     */
    private static X509Certificate peerCertificateOf(SSLSession sslSession) {
        if (sslSession != null) {
            try {
                Certificate[] peerCertificates = sslSession.getPeerCertificates();
                if (peerCertificates != null && peerCertificates.length > 0) {
                    if (peerCertificates[0] instanceof X509Certificate) {
                        return (X509Certificate) peerCertificates[0];
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
