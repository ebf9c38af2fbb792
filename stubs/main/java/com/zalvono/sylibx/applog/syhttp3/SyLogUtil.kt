// Stand-in for the maker's app-log connection helper: describes an address for the log screen.
package com.zalvono.sylibx.applog.syhttp3

import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

object SyLogUtil {
    class ConnectionInfo(val address: String, val type: String)

    @JvmStatic
    fun getConnectionInfo(url: SynoURL): ConnectionInfo =
        ConnectionInfo(url.toString(), if (RelayUtil.isQuickConnectId(url.host)) "QuickConnect" else "Direct")
}
