/*
 * Says whether data came from a remote source or the disk cache.
 */
package com.zalvono.pssd.model

enum class DataSourceType {
    Remote,
    DiskCache,
}
