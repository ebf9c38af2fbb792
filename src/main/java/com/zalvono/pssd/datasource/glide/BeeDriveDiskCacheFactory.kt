/*
 * Glide disk cache factory that caps the cache at 250 MB in the directory PathRepository supplies.
 */
package com.zalvono.pssd.datasource.glide

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.zalvono.pssd.repository.PathRepository

class BeeDriveDiskCacheFactory(
    private val pathRepository: PathRepository,
) : DiskLruCacheFactory(
    {
        /**
         * Called when Glide builds the cache, not when the factory is constructed.
         */
        pathRepository.getGlideCacheDirectoryFile()
    },
    // 250 MB
    250L * 1024 * 1024,
)
