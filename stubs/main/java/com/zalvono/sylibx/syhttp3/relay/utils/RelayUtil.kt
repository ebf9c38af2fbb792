// Working replacement: the relay record store (kept in memory and persisted through RelayRecordDao
// once SynoContextProvider knows the application context) and the relay settings the app registers.
package com.zalvono.sylibx.syhttp3.relay.utils

import android.content.Context
import androidx.room.Room
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongPolicy
import com.zalvono.sylibx.syhttp3.relay.room.RelayRecordDao
import com.zalvono.sylibx.syhttp3.relay.room.RelayRecordDatabase

object RelayUtil {
    class RelayInfo(val protocol: String, val serviceIds: Array<String>, val pingPongPaths: Array<String>)

    private val QUICK_CONNECT_ID = Regex("[A-Za-z][A-Za-z0-9-]*")

    private val records = HashMap<RelayRecordKey, RelayRecord>()
    private var dao: RelayRecordDao? = null

    @Volatile
    var pingPongPolicy: PingPongPolicy = PingPongPolicy.Default
        private set

    /** Relay service ids and ping-pong paths registered per app id. */
    val relayInfos: MutableMap<String, RelayInfo> = java.util.concurrent.ConcurrentHashMap()

    @Synchronized
    private fun <T> store(block: (MutableMap<RelayRecordKey, RelayRecord>, RelayRecordDao?) -> T): T {
        if (dao == null) {
            SynoContextProvider.getOrNull()?.let { context ->
                dao = open(context).also { opened -> opened.getAll().forEach { records[it.key] = it } }
                RelayEventManager.RelayUtil.notifyRelayRecordLoaded(records.toMap())
            }
        }
        return block(records, dao)
    }

    private fun open(context: Context): RelayRecordDao =
        Room.databaseBuilder(context, RelayRecordDatabase::class.java, "relay_record.db")
            .allowMainThreadQueries().build().relayRecordDao()

    @JvmStatic
    fun getRelayRecord(key: RelayRecordKey): RelayRecord? = store { map, _ -> map[key] }

    @JvmStatic
    fun setRelayRecord(record: RelayRecord) {
        store { map, dao ->
            map[record.key] = record
            dao?.insert(record)
        }
        RelayEventManager.RelayUtil.notifyRelayRecordUpdated(record)
    }

    @JvmStatic
    fun clearRelayRecord(key: RelayRecordKey) {
        store { map, dao ->
            if (map.remove(key) != null) dao?.run {
                deleteAll()
                map.values.forEach(::insert)
            }
        }
        RelayEventManager.RelayUtil.notifyRelayRecordDeleted(key)
    }

    @JvmStatic
    fun clearAllRelayRecords() {
        store { map, dao ->
            map.clear()
            dao?.deleteAll()
        }
        RelayEventManager.RelayUtil.notifyRelayRecordCleared()
    }

    /** A QuickConnect id is one DNS label that starts with a letter; an IP or a dotted host is not. */
    @JvmStatic
    fun isQuickConnectId(host: String?): Boolean = host != null && QUICK_CONNECT_ID.matches(host)

    @JvmStatic
    fun setGlobalPingPongPolicy(policy: PingPongPolicy) {
        pingPongPolicy = policy
    }

    @JvmStatic
    fun addRelayInfo(appId: String, protocol: String, serviceIds: Array<String>, pingPongPaths: Array<String>) {
        relayInfos[appId] = RelayInfo(protocol, serviceIds, pingPongPaths)
    }
}
