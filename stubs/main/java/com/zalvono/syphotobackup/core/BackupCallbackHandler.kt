// Reconnection hooks: the engine calls doReconnect after a network error, the app answers with onReconnectSuccess/Failed.
package com.zalvono.syphotobackup.core

import com.zalvono.syphotobackup.util.ServiceStatus

open class BackupCallbackHandler {

    open fun doReconnect() = PBServiceManager.setStatus(ServiceStatus.RECONNECTING)

    fun onReconnectSuccess() = PBServiceManager.onReconnected(true)

    fun onReconnectFailed() = PBServiceManager.onReconnected(false)
}
