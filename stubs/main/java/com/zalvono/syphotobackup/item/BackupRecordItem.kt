// A local media item recorded as backed up: its MediaStore uri and its folder's customized path.
package com.zalvono.syphotobackup.item

import android.net.Uri

data class BackupRecordItem(val mediaStoreUri: Uri, val path: String)
