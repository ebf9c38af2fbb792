// The MediaStore collections the engine backs up.
package com.zalvono.syphotobackup.item

import android.net.Uri
import android.provider.MediaStore

enum class MediaStoreSource(val contentUri: Uri) {
    EXTERNAL_IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
    EXTERNAL_VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

    fun isVideo() = this == EXTERNAL_VIDEO
}
