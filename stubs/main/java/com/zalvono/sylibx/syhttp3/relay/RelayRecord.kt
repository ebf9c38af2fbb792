// Working replacement: one cached QuickConnect resolution (a row of the relay record store).
package com.zalvono.sylibx.syhttp3.relay

import java.net.URL

class RelayRecord(
    val serverId: String?,
    val isHttps: Boolean,
    val serviceIds: Array<String>?,
    val pingPongPaths: Array<String>?,
    val networkType: String?,
    val wifiSsid: String?,
) {
    var serverId2: String? = null
    var realURL: URL? = null
    var realPingPongPath: String? = null
    var connectivity = 0
    var useSmartDns = false
    var relayRegion: String? = null
    var mControlHost: String? = null
    var dSExpectedFingerPrints: List<String>? = null

    val key: RelayRecordKey get() = RelayRecordKey.getInstance(serverId.orEmpty(), isHttps)

    fun copy() = RelayRecord(serverId, isHttps, serviceIds?.copyOf(), pingPongPaths?.copyOf(), networkType, wifiSsid).also {
        it.serverId2 = serverId2
        it.realURL = realURL
        it.realPingPongPath = realPingPongPath
        it.connectivity = connectivity
        it.useSmartDns = useSmartDns
        it.relayRegion = relayRegion
        it.mControlHost = mControlHost
        it.dSExpectedFingerPrints = dSExpectedFingerPrints?.toList()
    }
}
