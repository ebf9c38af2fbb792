/*
 * Closed set of three singleton states for the upload menu item.
 */
package com.zalvono.pssd.ui.homemain

sealed class UploadMenuItemStatus {
    object Empty : UploadMenuItemStatus()
    object History : UploadMenuItemStatus()
    object Uploading : UploadMenuItemStatus()
}
