// Plain stand-in for the maker's QuickConnect resolver, a host service: an alias (host:port) is
// its own address, so there is no resolved address to re-ping and nothing is sent anywhere.
package com.zalvono.sylibx.syhttp3.relay

class RelayResolveManager private constructor() {

    fun checkQuickConnectMemoryCache() {}

    companion object {
        private val instance = RelayResolveManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
