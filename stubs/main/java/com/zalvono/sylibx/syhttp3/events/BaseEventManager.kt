// Working replacement: the callback registry that the kept RelayEventManager extends.
package com.zalvono.sylibx.syhttp3.events

import java.util.concurrent.CopyOnWriteArraySet

abstract class BaseEventManager<T : BaseEventManager.BaseCallback> {
    interface BaseCallback

    internal val callbacks = CopyOnWriteArraySet<T>()

    fun register(callback: T) {
        callbacks.add(callback)
    }

    fun unregister(callback: T) {
        callbacks.remove(callback)
    }
}
