// Outcome of one upload as the app's upload manager reports it; PBServiceManager acts on each value.
package com.zalvono.syphotobackup.core

enum class BackupResult {
    SUCCESS, UNKNOWN, CANCELED, API_ERROR, NETWORK_ERROR, UPLOAD_EXCEED_QUOTA, PHOTOBACKUP_FILE_NOT_EXIST
}
