/*
 * Names the three client setups that the network module registers separately.
 */
package com.zalvono.pssd.di

enum class SyHttpClientType {
    Normal,
    DownloadFile,
    GlideImage
}
