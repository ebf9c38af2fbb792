// Working replacement: a server's leaf certificate as seen for one user-typed address.
package com.zalvono.sylibx.sycertificatemanager

import com.zalvono.sylibx.sycertificatemanager.util.CertificateDataUtil
import java.security.cert.X509Certificate

data class CertificateItem(val address: String?, val sha256: String?) {
    class Builder {
        private var item = CertificateItem(null, null)

        fun parse(certificate: X509Certificate, userInputAddress: String?) = apply {
            item = CertificateItem(userInputAddress, runCatching { CertificateDataUtil.toSHA256String(certificate) }.getOrNull())
        }

        fun build() = item
    }
}
