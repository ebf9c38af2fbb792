/*
 * Holds a static helper that returns the given device name unchanged.
 */
package com.zalvono.pssd.datasource.provider

class BeeDriveUtil {
    companion object {
        fun getDeviceName(name: String): String {
            return name
        }
    }
}
