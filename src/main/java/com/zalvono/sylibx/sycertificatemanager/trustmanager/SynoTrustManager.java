package com.zalvono.sylibx.sycertificatemanager.trustmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper;
import com.zalvono.sylibx.syhttp3.TrustManagerProvider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Delegates to the platform trust manager. When that rejects the chain, it still accepts a leaf
 * the user stored as trusted or that the QuickConnect handler allows. Only failures are recorded
 * in CertificateStorageManager.
 */
public class SynoTrustManager implements X509TrustManager {
    private final String TAG = "SynoTrustManager";

    /**
     * Shared by all instances. When it is null, checkClientTrusted does nothing and
     * internalCheckServerTrust always throws, leaving acceptance to the stored-trust and
     * QuickConnect paths.
     */
    private static final X509TrustManager mX509TrustManager = TrustManagerProvider.getX509TrustManager();

    private final Context mContext;

    private volatile String mUserInputAddress;

    // last handshake seen by checkServerTrusted, used by the deprecated verify() and getX509Certificate()
    private volatile Handshake mLastHandshake = null;

    public SynoTrustManager(Context context, String userInputAddress) {
        mUserInputAddress = userInputAddress;
        mContext = context.getApplicationContext();
    }

    /**
     * Sets the latest (userInputServer / userInputAddress) for instance reusability
     *
     * @param userInputAddress userInputServer/userInputAddress
     */
    public void updateUserInputAddress(String userInputAddress) {
        mUserInputAddress = userInputAddress;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (null != mX509TrustManager) {
            mX509TrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Capture this call's chain by value, then verify from that local alone.
        verify(mLastHandshake = new Handshake(chain, authType, mUserInputAddress));
    }

    /**
     * @deprecated verifies the chain of the last handshake seen by {@link #checkServerTrusted};
     * pass the chain explicitly via {@link #verify(X509Certificate[], String)} instead.
     * Verify the given certificate chain against self implement logic.
     * Does nothing if no handshake has been seen yet.
     */
    @Deprecated
    public void verify() throws CertificateException {
        // Read once, so a concurrent handshake cannot replace it between the null check and its
        // use.
        Handshake handshake = mLastHandshake;
        if (handshake == null) {
            Log.e(TAG, "verify() before any handshake on this instance; nothing was checked");
            return;
        }
        verify(handshake);
    }

    /**
     * Verify the given certificate chain against self implement logic.
     */
    public void verify(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain is rejected before a Handshake is built.
        if (firstCertificateOf(chain) == null) {
            throw new CertificateException("asked to verify a connection that presented no certificate");
        }
        verify(new Handshake(chain, authType, mUserInputAddress));
    }

    /**
     * Verifies the certificate chain captured in the given handshake snapshot
     * and records failures in {@link CertificateStorageManager}.
     *
     * @param handshake the per-handshake snapshot (must not be null)
     * @throws CertificateException if the verify failed
     */
    private void verify(Handshake handshake) throws CertificateException {
        X509Certificate[] chain = handshake.chain;
        // The stored-trust and QuickConnect decisions look only at the leaf, while the platform
        // check sees the whole chain.
        X509Certificate x509Certificate = firstCertificateOf(chain);
        if (x509Certificate == null) {
            Log.e(TAG, "handshake carried no certificate; nothing was checked");
            throw new CertificateException("asked to verify a connection that presented no certificate");
        }
        String userInputServer = handshake.userInputAddress;

        CertificateItem currentCertificateItem = new CertificateItem.Builder().parse(x509Certificate, userInputServer).build();

        // set current certificate item
        CertificateStorageManager.setCurrentCertificateItemIfNecessary(userInputServer, currentCertificateItem);

        boolean isLegalCertificate = true;
        boolean isLegalOrTrustedCertificate = true;
        try {
            internalCheckServerTrust(chain, handshake.authType);
        } catch (CertificateException e) {
            isLegalCertificate = false;
            boolean bContainCurrentCertificate = checkInvalidCertificateTrustedByUser(currentCertificateItem);

            // The QuickConnect handler runs only when the leaf is not in the user's stored list.
            if (!bContainCurrentCertificate) {
                boolean bVerifyCertificateRegardlessInvalid = CertificateVerifierHelper.onHandleQuickConnectCertificateRelatedException(mContext, userInputServer, x509Certificate);

                if (!bVerifyCertificateRegardlessInvalid) {
                    isLegalOrTrustedCertificate = false;
                    throw e;
                }
            }
        } finally {
            // Only false values are written, so a passing chain leaves earlier flag values in
            // place.
            setIsLegalCertificateIfNecessary(isLegalCertificate);
            setIsLegalOrTrustedCertificateIfNecessary(isLegalOrTrustedCertificate);
        }
    }

    /**
     * @deprecated returns the leaf certificate of the last handshake seen by {@link #checkServerTrusted},
     * or null if there was none.
     */
    @Deprecated
    public X509Certificate getX509Certificate() {
        Handshake handshake = mLastHandshake;
        // Returns null before any handshake, or when the last chain was empty.
        return handshake == null ? null : firstCertificateOf(handshake.chain);
    }

    private static X509Certificate firstCertificateOf(X509Certificate[] chain) {
        return (chain == null || chain.length == 0) ? null : chain[0];
    }

    private boolean checkInvalidCertificateTrustedByUser(CertificateItem currentCertificateItem) {
        return getCertificateStorageManager().containCertificate(currentCertificateItem);
    }

    private void setIsLegalCertificateIfNecessary(boolean isLegalCertificate) {
        if (!isLegalCertificate) {
            CertificateStorageManager.setIsLegalCertificate(false);
            Log.e(TAG, "SynoTrustManager verify fail");
        }
    }

    private void setIsLegalOrTrustedCertificateIfNecessary(boolean isLegalOrTrustedCertificate) {
        if (!isLegalOrTrustedCertificate) {
            CertificateStorageManager.setIsLegalOrTrustedCertificate(false);
        }
    }

    private CertificateStorageManager getCertificateStorageManager() {
        return CertificateStorageManager.getInstance(mContext);
    }

    /**
     * The handshake artifacts of one verification: the chain and authType presented,
     * plus the user-entered address.
     */
    private static final class Handshake {
        private final X509Certificate[] chain;
        private final String authType;
        private final String userInputAddress;

        private Handshake(X509Certificate[] chain, String authType, String userInputAddress) {
            this.chain = chain;
            this.authType = authType;
            this.userInputAddress = userInputAddress;
        }
    }

    private void internalCheckServerTrust(X509Certificate[] chain, String authType) throws CertificateException {
        if (null == mX509TrustManager) {
            throw new CertificateException("no platform trust manager available to check the server chain");
        }
        // A null chain or an empty authType counts as a platform rejection and goes through the
        // fallback paths.
        if (null == chain || TextUtils.isEmpty(authType)) {
            throw new CertificateException("no certificate chain or auth type to check");
        }
        mX509TrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
