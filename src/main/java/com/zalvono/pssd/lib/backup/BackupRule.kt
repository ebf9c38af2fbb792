/*
 * Three backup rule constants with no attached data or behaviour.
 */
package com.zalvono.pssd.lib.backup

enum class BackupRule {
    RESUME,

    ALL,

    NOW
}
