/*
 * Enumerates the two photo list kinds, All and Backup.
 */
package com.zalvono.pssd.model

enum class PhotoListType {
    All, Backup
}
