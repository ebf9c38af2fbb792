/*
 * Turns relay activity into timestamped RelayEvent values and passes each to dispatchEventBlock
 * inside its own coroutine, so the notifying code never waits on callbacks. The nested
 * RelayResolveManager, RelayInterceptor and RelayUtil objects group the internal notify functions
 * by the area that calls them. Where a record is involved, its copy() is taken on the caller's
 * thread before launch. The two interceptor flags are shared mutable state and are read at notify
 * time.
 */
package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

object RelayEventManager : BaseEventManager<RelayEventManager.Callback>() {

    /**
     * Whether to enable interceptor events or not.
     */
    var enabledInterceptorEvent = true

    /**
     * Should interceptor events only trigger for requests that have a relay record?
     */
    var interceptorEventQuickConnectOnly = true

    interface Callback : BaseEventManager.BaseCallback {
        /**
         * The body is empty by default, so an implementer need not override it.
         */
        suspend fun onEvent(event: RelayEvent) {}
    }

    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the scope for later events.
     * On Dispatchers.IO separate launches may run concurrently, so two events sent back to back
     * can reach handlers in either order.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun dispatchEvent(event: RelayEvent) {
        scope.launch {
            dispatchEventBlock(event)
        }
    }


    object RelayResolveManager {

        internal fun notifyPingCacheUrlResult(record: RelayRecord, pingSuccess: Boolean) {
            dispatchEvent(
                RelayEvent.Resolve.PingCacheUrlResult(
                    timestamp = System.currentTimeMillis(),
                    serverId = record.serverId,
                    recordSnapshot = record.copy(),
                    success = pingSuccess,
                )
            )
        }

    }


    object RelayInterceptor {

        /**
         * With both flags at their default of true, a call with a null record sends nothing. With
         * interceptorEventQuickConnectOnly false, such calls go out with a null serverId and
         * snapshot, and with enabledInterceptorEvent false no call sends anything.
         */
        internal fun notifyRequestProceed(request: Request, record: RelayRecord?, exception: Exception?) {
            if (
                enabledInterceptorEvent &&
                (!interceptorEventQuickConnectOnly || record != null)
            ) {
                dispatchEvent(
                    RelayEvent.Interceptor.RequestProceed(
                        timestamp = System.currentTimeMillis(),
                        serverId = record?.serverId,
                        request = request,
                        recordSnapshot = record?.copy(),
                        cause = exception,
                    )
                )
            }
        }

    }


    object RelayUtil {

        internal fun notifyRelayRecordUpdated(record: RelayRecord) {
            dispatchEvent(
                RelayEvent.Record.Updated(
                    timestamp = System.currentTimeMillis(),
                    serverId = record.serverId,
                    recordSnapshot = record.copy(),
                )
            )
        }

        internal fun notifyRelayRecordDeleted(key: RelayRecordKey) {
            dispatchEvent(
                RelayEvent.Record.Deleted(
                    timestamp = System.currentTimeMillis(),
                    serverId = key.serverId,
                    key = key,
                )
            )
        }

        internal fun notifyRelayRecordCleared() {
            dispatchEvent(RelayEvent.Record.Cleared(System.currentTimeMillis()))
        }

        /**
         * A null map is reported as an empty snapshot, so Loaded never carries null; keys are
         * reused while each value is replaced by its copy().
         */
        internal fun notifyRelayRecordLoaded(map: Map<RelayRecordKey, RelayRecord>?) {
            val snapshotMap: Map<RelayRecordKey, RelayRecord> =
                map?.mapValues { entry -> entry.value.copy() } ?: emptyMap()

            dispatchEvent(
                RelayEvent.Record.Loaded(
                    timestamp = System.currentTimeMillis(),
                    recordMapSnapshot = snapshotMap,
                )
            )
        }

    }

}
