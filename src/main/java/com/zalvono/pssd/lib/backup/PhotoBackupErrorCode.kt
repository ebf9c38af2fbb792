/*
 * Integer codes for backup outcomes; SUCCESS and DEFAULT share 0, so the code alone cannot tell
 * them apart.
 */
package com.zalvono.pssd.lib.backup

enum class PhotoBackupErrorCode(val code: Int) {
    SUCCESS(0),
    DEFAULT(0),
    UNKNOWN(-999),
    PAUSE_BY_BACKUP_PENDING(-1000),
}
