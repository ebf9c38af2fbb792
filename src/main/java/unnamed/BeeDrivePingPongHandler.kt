package unnamed

import com.google.gson.Gson
import com.zalvono.pssd.datasource.remote.connect.PingPongResponse
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongHandler

/**
 * Judges the reply of GET /beedrive/pingpong: a candidate address answers only if the reply parses
 * and says success.
 */
class BeeDrivePingPongHandler : PingPongHandler {
    override fun isPingPongSuccess(body: String?): Boolean =
        runCatching { Gson().fromJson(body, PingPongResponse::class.java)?.success == true }.getOrDefault(false)
}
