// State of the backup service (and of the release-space run); ERROR_* stay until a forced start.
package com.zalvono.syphotobackup.util

enum class ServiceStatus(val isError: Boolean = false, val isStatusSuspended: Boolean = false) {
    STOP, PREPARING, STARTED, WAITING, UPLOADING, RECONNECTING,
    SUSPEND_NO_NETWORK(isStatusSuspended = true),
    SUSPEND_NO_WIFI(isStatusSuspended = true),
    SUSPEND_NO_CHARGE(isStatusSuspended = true),
    ERROR_API(isError = true),
    ERROR_EXCEED_QUOTA(isError = true),
    ERROR_STORAGE_PERMISSION(isError = true);

    val isNoNetwork get() = this == SUSPEND_NO_NETWORK
    val isNoWifi get() = this == SUSPEND_NO_WIFI
    val isNoCharge get() = this == SUSPEND_NO_CHARGE
    val isStoragePermissionError get() = this == ERROR_STORAGE_PERMISSION
}
