// Working replacement for the maker's hash helpers.
package com.zalvono.sylib.util

import java.security.MessageDigest

object HashUtils {
    /** MD5 of the UTF-8 bytes of [text], as lowercase hex. */
    @JvmStatic
    fun getMD5Hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
