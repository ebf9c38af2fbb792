// Working replacement: the certificates the user chose to trust, per address, kept in
// SharedPreferences; plus the outcome of the latest certificate checks.
package com.zalvono.sylibx.sycertificatemanager

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class CertificateStorageManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("trusted_certificates", Context.MODE_PRIVATE)

    fun containCertificate(item: CertificateItem): Boolean =
        item.sha256 != null && storeKey(item) in prefs.getStringSet(KEY_TRUSTED, emptySet())!!

    @Synchronized
    fun addCertificate(item: CertificateItem) {
        requireNotNull(item.sha256) { "a certificate without a fingerprint cannot be trusted" }
        prefs.edit().putStringSet(KEY_TRUSTED, prefs.getStringSet(KEY_TRUSTED, emptySet())!! + storeKey(item)).apply()
    }

    private fun storeKey(item: CertificateItem) = "${item.address.orEmpty()} ${item.sha256}"

    companion object {
        private const val KEY_TRUSTED = "trusted"

        @Volatile
        private var instance: CertificateStorageManager? = null
        private val currentItems = ConcurrentHashMap<String, CertificateItem>()

        @Volatile
        private var legalCertificate = true

        @Volatile
        private var legalOrTrustedCertificate = true

        @JvmStatic
        fun getInstance(context: Context): CertificateStorageManager = instance ?: synchronized(this) {
            instance ?: CertificateStorageManager(context.applicationContext).also { instance = it }
        }

        @JvmStatic
        fun setCurrentCertificateItemIfNecessary(address: String?, item: CertificateItem) {
            if (address != null) currentItems[address] = item
        }

        @JvmStatic
        fun getCurrentUsedCertificateItem(address: String?): CertificateItem? = address?.let { currentItems[it] }

        @JvmStatic
        fun setIsLegalCertificate(legal: Boolean) {
            legalCertificate = legal
        }

        /** Whether the latest check found a chain the platform trusts for its host. */
        @JvmStatic
        fun isLegalCertificate() = legalCertificate

        @JvmStatic
        fun setIsLegalOrTrustedCertificate(legalOrTrusted: Boolean) {
            legalOrTrustedCertificate = legalOrTrusted
        }

        @JvmStatic
        fun isLegalOrTrustedCertificate() = legalOrTrustedCertificate
    }
}
