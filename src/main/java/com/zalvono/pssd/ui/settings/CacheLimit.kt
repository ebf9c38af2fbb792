/*
 * Cache size choices, each pairing a display title with a byte limit.
 */
package com.zalvono.pssd.ui.settings

internal sealed class CacheLimit(val title: String, val cacheLimit: Long) {

    object Limit250MB : CacheLimit("250 MB", 250 * 1024 * 1024)

    object Limit500MB : CacheLimit("500 MB", 500 * 1024 * 1024)

    object Limit1GB : CacheLimit("1 GB", 1 * 1024 * 1024 * 1024)

    /**
     * The 2L keeps the product in Long, because as an Int it would overflow.
     */
    object Limit2GB : CacheLimit("2 GB", 2L * 1024 * 1024 * 1024)

    object Unlimited : CacheLimit("", Long.MAX_VALUE)
}
