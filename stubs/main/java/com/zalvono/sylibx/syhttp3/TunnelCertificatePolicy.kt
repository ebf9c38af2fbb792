// Working replacement: whose certificate checks apply to a relayed (tunnelled) connection.
package com.zalvono.sylibx.syhttp3

enum class TunnelCertificatePolicy {
    DEFAULT,
    KEEP_APP_CONFIGURATION,
}
