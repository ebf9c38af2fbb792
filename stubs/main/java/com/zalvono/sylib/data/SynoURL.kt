// Working replacement for the maker's address type: a user-typed address as scheme, host and port.
package com.zalvono.sylib.data

import java.net.MalformedURLException
import java.net.URL

class SynoURL private constructor(private val url: URL?) {

    /** An address without a scheme is taken as https. */
    @Throws(MalformedURLException::class)
    constructor(address: String) : this(parse(address, true))

    /** Never throws: an address that does not parse gives an empty URL. */
    constructor(address: String, https: Boolean) : this(
        try {
            parse(address, https)
        } catch (e: MalformedURLException) {
            null
        },
    )

    val host: String get() = url?.host.orEmpty()

    override fun toString(): String = url?.toString().orEmpty()

    companion object {
        private fun parse(address: String, https: Boolean): URL {
            val url = URL(if ("://" in address) address else (if (https) "https://" else "http://") + address)
            if (url.host.isEmpty()) throw MalformedURLException("no host in \"$address\"")
            return url
        }

        /** The alias with the scheme [useSSL] asks for and, when it names none, that scheme's port. */
        @JvmStatic
        @Throws(MalformedURLException::class)
        fun composeValidURL(alias: String, useSSL: Boolean, httpPort: Int, httpsPort: Int): SynoURL {
            val url = parse(alias.substringAfter("://"), useSSL)
            return SynoURL(if (url.port != -1) url else URL(url.protocol, url.host, if (useSSL) httpsPort else httpPort, url.file))
        }
    }
}
