// Working replacement: the relay record DAO that the kept RelayRecordDao_Impl implements.
package com.zalvono.sylibx.syhttp3.relay.room

import com.zalvono.sylibx.syhttp3.relay.RelayRecord

interface RelayRecordDao {
    fun insert(relayRecord: RelayRecord)

    fun delete(serverId: String?, isHttps: Boolean, networkType: String?, wifiSsid: String?)

    fun deleteAll()

    fun getAll(): List<RelayRecord>
}
