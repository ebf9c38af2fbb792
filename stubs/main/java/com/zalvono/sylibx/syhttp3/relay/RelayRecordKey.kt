// Working replacement: the key of a relay record (server id and scheme).
package com.zalvono.sylibx.syhttp3.relay

data class RelayRecordKey(val serverId: String, val isHttps: Boolean) {
    companion object {
        @JvmStatic
        fun getInstance(serverId: String, isHttps: Boolean) = RelayRecordKey(serverId, isHttps)
    }
}
