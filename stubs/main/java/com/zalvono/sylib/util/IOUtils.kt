// Working replacement for the maker's I/O helpers.
package com.zalvono.sylib.util

import java.io.Closeable

object IOUtils {
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
