// A customized path "<MediaStore volume>:<relative path>", e.g. "external_primary:DCIM/Camera/".
package com.zalvono.syphotobackup.core

import android.provider.MediaStore

data class MediaPathHelper(val volumeName: String, val relativePath: String) {

    val customizedPath get() = "$volumeName:$relativePath"

    fun isInPrimaryStorage() = volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY

    companion object {
        @JvmStatic
        fun fromCustomizedPath(path: String) = MediaPathHelper(path.substringBefore(':', ""), path.substringAfter(':'))
    }
}
