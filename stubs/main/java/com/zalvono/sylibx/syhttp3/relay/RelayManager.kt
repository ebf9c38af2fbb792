// Plain stand-in for the maker's QuickConnect relay client, a host service: nothing is sent to any
// relay server, so a record can only be "refreshed" to what the store already holds.
package com.zalvono.sylibx.syhttp3.relay

import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.io.IOException

class RelayManager private constructor() {

    @Throws(IOException::class)
    fun updateRecordFingerPrint(key: RelayRecordKey): RelayRecord =
        RelayUtil.getRelayRecord(key) ?: throw IOException("no relay record for ${key.serverId}")

    companion object {
        private val instance = RelayManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
