// Working replacement for the maker's client holder: the app's OkHttpClient, which the certificate
// library swaps for a verified one. Hole punching is a relay host service; only its switch is kept.
package com.zalvono.sylibx.syhttp3

import android.content.Context
import okhttp3.OkHttpClient

class SyHttpClient(var client: OkHttpClient) {
    var tunnelCertificatePolicy = TunnelCertificatePolicy.DEFAULT

    companion object {
        @Volatile
        var useHolePunch = false
            private set

        @JvmStatic
        fun setUseHolePunch(context: Context, enabled: Boolean) {
            useHolePunch = enabled
        }
    }
}
