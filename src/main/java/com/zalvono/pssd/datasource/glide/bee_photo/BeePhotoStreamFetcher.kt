/*
 * Supplies the image URL for a photo model as the URL hook of BeeDriveStreamFetcher, asking the
 * files repository with the unwrapped still image's file ID, the requested size, a GIF flag and
 * the model's online-convert flag.
 */
package com.zalvono.pssd.datasource.glide.bee_photo

import com.zalvono.pssd.datasource.glide.BeeDriveStreamFetcher
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import com.zalvono.pssd.util.StringUtil
import kotlinx.coroutines.CoroutineScope
import okhttp3.Call

class BeePhotoStreamFetcher(
    client: Call.Factory,
    errorHandlerManager: ErrorHandlerManager,
    coroutineScope: CoroutineScope,
    private val filesRepository: FilesRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val imageModel: BeePhotoImageModel
) : BeeDriveStreamFetcher(client, errorHandlerManager, coroutineScope) {

    override suspend fun getImageUrl(): String? = getImageUrl(imageModel)

    private suspend fun getImageUrl(model: BeePhotoImageModel): String? {
        // The MIME type is looked up from the still image's name alone.
        val mimeType = fileHelperRepository.getMimeTypeByFileName(model.getBeePhoto().name)
        // Only Large sizes can be GIF: Large with a GIF MIME type gives true, while Small or any
        // other size gives false whatever the MIME type.
        val isGif = when (model.imageSize) {
            is ImageSize.Small -> false
            is ImageSize.Large -> StringUtil.isGifMimeType(mimeType)
            else -> false
        }

        // A null result is passed straight back to the caller.
        return filesRepository.getImageUrl(model.getBeePhoto().fileID, model.imageSize, isGif, model.isOnlineConvertEnable())
    }
}
