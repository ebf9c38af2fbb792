// Working replacement: certificate fingerprints.
package com.zalvono.sylibx.sycertificatemanager.util

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.X509Certificate

object CertificateDataUtil {
    /** SHA-256 of the certificate's DER encoding, as lowercase hex. */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun toSHA256String(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }
}
