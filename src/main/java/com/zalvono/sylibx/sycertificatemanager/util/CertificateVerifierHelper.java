/*
 * Checks a server's TLS certificate and handles certificate failures for QuickConnect addresses.
 * Certificate checks run the trust manager first and then the hostname verifier. On a failure, the
 * address host is tested as a QuickConnect ID, and the certificate's SHA-256 fingerprint is
 * compared with the fingerprints in the cached relay record. If no stored fingerprint matches, the
 * record is refreshed once through RelayManager and compared again. The refreshed record is
 * written back to the cache either way.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylibx.syhttp3.relay.RelayManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;

public class CertificateVerifierHelper {

    /**
     * Runs the trust check on the whole chain before the hostname check, so a trust failure throws
     * before the hostname is looked at. The hostname is checked against the leaf certificate
     * chain[0]; a null or empty chain passes null instead of indexing out of bounds.
     */
    @SuppressWarnings({"CheckReturnValue", "ResultOfMethodCallIgnored"})
    public static void verifyCertificate(@NonNull SynoTrustManager synoTrustManager, @NonNull SynoHostnameVerifier synoHostnameVerifier, @NonNull String address, X509Certificate[] chain, @NonNull String authType) throws SSLException, CertificateException {
        synoTrustManager.verify(chain, authType);
        synoHostnameVerifier.verify(address, (chain != null && chain.length != 0) ? chain[0] : null);
    }

    /**
     * Same trust-then-hostname order as the chain-based overload, but uses the no-argument verify
     * methods, so no chain or authType is passed in here.
     */
    @SuppressWarnings({"CheckReturnValue", "ResultOfMethodCallIgnored"})
    @Deprecated
    public static void verifyCertificate(@NonNull SynoTrustManager synoTrustManager, @NonNull SynoHostnameVerifier synoHostnameVerifier, @NonNull String address) throws SSLException, CertificateException {
        synoTrustManager.verify();
        synoHostnameVerifier.verify(address);
    }

    /**
     * Returns true only when the address host is a QuickConnect ID and the certificate's
     * fingerprint matches an expected one, either at once or after a refresh. A non-QuickConnect
     * host yields an empty ID and so false.
     */
    public static boolean onHandleQuickConnectCertificateRelatedException(@NonNull Context context, @NonNull String address, X509Certificate cert) {
        String cid = getQuickConnectId(address);
        boolean isQuickConnect = !TextUtils.isEmpty(cid);
        return onHandleQuickConnectCertificateRelatedException(context, isQuickConnect, cid, cert);
    }

    /**
     * Needs a cached relay record with a non-empty fingerprint list; otherwise it returns false
     * without calling the relay server. Hashing or refresh errors (GeneralSecurityException,
     * IOException) are turned into false rather than thrown.
     */
    private static boolean onHandleQuickConnectCertificateRelatedException(@NonNull Context context, boolean isQuickConnect, String quickConnectId, X509Certificate cert) {
        if (!isQuickConnect) {
            return false;
        }
        RelayRecordKey key = RelayRecordKey.getInstance(quickConnectId, true);
        RelayRecord relayRecord = RelayUtil.getRelayRecord(key);
        if (relayRecord == null || relayRecord.getDSExpectedFingerPrints() == null || relayRecord.getDSExpectedFingerPrints().size() == 0) {
            return false;
        }
        try {
            return verifyQuickConnectFingerPrint(context, quickConnectId, cert, relayRecord.getDSExpectedFingerPrints());
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    /**
     * Normalises the hash by dropping all whitespace and lowercasing it, so "AB CD 12" becomes
     * "abcd12". The list is matched by exact string equality, so stored entries must already be in
     * this form.
     */
    private static boolean verifyQuickConnectFingerPrint(@NonNull Context context, String quickConnectId, X509Certificate chain, List<String> dsExpectedFingerPrints) throws GeneralSecurityException, IOException {
        if (chain == null) {
            return false;
        }
        String sha256 = CertificateDataUtil.toSHA256String(chain);
        sha256 = sha256.replaceAll("\\s", "").toLowerCase();
        if (dsExpectedFingerPrints.contains(sha256)) {
            return true;
        } else {
            // Fingerprint unknown: refresh the record from the relay server and check again
            return updateDSExpectedFingerPrint(context, quickConnectId, sha256);
        }
    }

    /**
     * Confirms a cached record still exists, then fetches an updated one and stores it before
     * comparing. The stored record is replaced even when the new list does not match. An
     * IOException from the refresh propagates to the caller, which turns it into false.
     */
    private static boolean updateDSExpectedFingerPrint(@NonNull Context context, String quickConnectId, String realFP) throws IOException {
        RelayRecordKey key = RelayRecordKey.getInstance(quickConnectId, true);
        RelayRecord cachedRelayRecord = RelayUtil.getRelayRecord(key);
        if (cachedRelayRecord == null) {
            return false;
        }
        RelayRecord relayRecord = RelayManager.getInstance().updateRecordFingerPrint(key);
        RelayUtil.setRelayRecord(relayRecord);
        List<String> dsExpectedFingerPrints = relayRecord.getDSExpectedFingerPrints();
        return dsExpectedFingerPrints != null && dsExpectedFingerPrints.contains(realFP);
    }

    /**
     * Gives the host when it is a QuickConnect ID, and "" otherwise. A malformed address is logged
     * and also gives "", which the caller reads as not QuickConnect.
     */
    private static String getQuickConnectId(@NonNull String address) {
        try {
            SynoURL synoURL = new SynoURL(address);
            String host = synoURL.getHost();
            if (RelayUtil.isQuickConnectId(host)) {
                return host;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }
}
