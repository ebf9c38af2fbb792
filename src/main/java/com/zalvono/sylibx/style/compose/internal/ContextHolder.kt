package com.zalvono.sylibx.style.compose.internal

import android.content.Context
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Holder class for retaining a [Context] reference.
 *
 * It converts a non-application context to the application context as soon as one is available.
 */
internal class ContextHolder(context: Context) {
    private var context: Context
    private var isAppContext: Boolean

    private val lock = ReentrantReadWriteLock()

    init {
        // applicationContext can be null early in startup, so keep the given context until it
        // becomes available.
        this.context = lock.write { context.applicationContext ?: context }
        isAppContext = lock.write { this.context == context.applicationContext }
    }

    fun get(): Context {
        // Read-lock fast path. ReentrantReadWriteLock cannot upgrade a read lock, so it is
        // released before the write lock is taken.
        lock.read {
            if (isAppContext) {
                return context
            }
        }

        // Double-check locking pattern
        lock.write {
            if (isAppContext) {
                return context
            }

            // Conversion is retried on each call until an application context appears.
            val newContext = context.applicationContext
            if (newContext != null) {
                isAppContext = true
                context = newContext
            }

            return context
        }
    }

}
