/*
 * Unchecked exception with the fixed message "StorageFull" and no constructor arguments.
 */
package com.zalvono.pssd.exception

class BeeDriveStorageFullException(
) : IllegalStateException("StorageFull")
