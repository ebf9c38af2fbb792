// Working replacement: how a relay candidate's ping-pong reply is judged.
package com.zalvono.sylibx.syhttp3.relay.ping

fun interface PingPongHandler {
    fun isPingPongSuccess(body: String?): Boolean
}

sealed class PingPongPolicy {
    object Default : PingPongPolicy()

    class Customized(val handler: PingPongHandler) : PingPongPolicy()
}
