package com.zalvono.pssd.util

class DebugUtils {
    /**
     * Compile-time constants, so every use is fixed at build time.
     */
    companion object {
        // The flag is used for debug purpose.
        const val skipQRCode = false

        const val skipBackUp = false
    }
}
