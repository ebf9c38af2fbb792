/*
 * Lists two service kinds, Normal and DownloadFile.
 */
package com.zalvono.pssd.di

enum class BeeDriveServiceType {
    Normal,
    DownloadFile,
}
