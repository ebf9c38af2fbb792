// Working replacement: the relay events that RelayEventManager sends to its callbacks.
package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import okhttp3.Request

sealed class RelayEvent(val timestamp: Long) {
    sealed class Resolve(timestamp: Long) : RelayEvent(timestamp) {
        class PingCacheUrlResult(timestamp: Long, val serverId: String?, val recordSnapshot: RelayRecord, val success: Boolean) :
            Resolve(timestamp)
    }

    sealed class Interceptor(timestamp: Long) : RelayEvent(timestamp) {
        class RequestProceed(
            timestamp: Long,
            val serverId: String?,
            val request: Request,
            val recordSnapshot: RelayRecord?,
            val cause: Exception?,
        ) : Interceptor(timestamp)
    }

    sealed class Record(timestamp: Long) : RelayEvent(timestamp) {
        class Updated(timestamp: Long, val serverId: String?, val recordSnapshot: RelayRecord) : Record(timestamp)
        class Deleted(timestamp: Long, val serverId: String, val key: RelayRecordKey) : Record(timestamp)
        class Cleared(timestamp: Long) : Record(timestamp)
        class Loaded(timestamp: Long, val recordMapSnapshot: Map<RelayRecordKey, RelayRecord>) : Record(timestamp)
    }
}

/** Hands [event] to every registered callback, one after the other. */
internal suspend fun BaseEventManager<RelayEventManager.Callback>.dispatchEventBlock(event: RelayEvent) {
    callbacks.forEach { it.onEvent(event) }
}
