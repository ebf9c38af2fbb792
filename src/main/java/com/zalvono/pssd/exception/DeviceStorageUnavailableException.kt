/*
 * Unchecked exception whose fixed message says the device storage is unavailable.
 */
package com.zalvono.pssd.exception

class DeviceStorageUnavailableException(
) : IllegalStateException("The device storage is unavailable")
