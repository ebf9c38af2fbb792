/*
 * Keeps the lightbox's working state (photo, video and live-photo items, the current page, the
 * file to open first and an optional snackbar) and turns it into a LightboxUiState on demand.
 * toUiState walks the items with their indices and sends each one to a builder for its kind. Photo
 * builders compare the index with page, while video builders depend only on the item's
 * VideoLoadState. Live photos reuse both builders.
 */
package com.zalvono.pssd.ui.lightbox

import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.lightbox.LightboxUiState.Item.Photo
import com.zalvono.pssd.ui.lightbox.LightboxUiState.Item.Video

/**
 * page is a position in items and is compared by index, while initialPageFileID is matched against
 * each item's photo.fileID.
 */
internal data class ViewModelState(
    val items: List<Item>,
    val initialPageFileID: String,
    val page: Int,
    val snackbar: SnackbarState?,
) {

    sealed class Item(open val photo: BeePhoto) {

        data class Photo(
            override val photo: BeePhoto,
            val isLoading: Boolean,
        ) : Item(photo)

        data class Video(
            override val photo: BeePhoto,
            val videoLoadState: VideoLoadState,
        ) : Item(photo)

        /**
         * A live photo exposes its image's BeePhoto as its own photo, so a lookup by fileID finds
         * it through the image.
         */
        data class LivePhoto(
            val image: Photo,
            val video: Video,
        ) : Item(image.photo)
    }

    fun toUiState(
        fileHelperRepository: FileHelperRepository,
        hasMergePhotoBubbleShwon: Boolean,
    ): LightboxUiState {
        // initialPage comes from indexOfFirst, which gives -1 when no item has a matching fileID;
        // the merge-photo bubble is shown only while it has not yet been shown.
        return LightboxUiState(
            items = items.mapIndexed { index, it ->
                when (it) {
                    is Item.Photo -> createUiStateItemPhoto(fileHelperRepository, it, index)
                    is Item.Video -> createUiStateItemVideo(it)
                    is Item.LivePhoto -> createUiStateItemLivePhoto(fileHelperRepository, it, index)
                }
            },
            shouldShowMergePhotoBubble = !hasMergePhotoBubbleShwon,
            initialPage = items.indexOfFirst { it.photo.fileID == initialPageFileID },
            snackbarState = snackbar,
        )
    }

    // Only the item on the current page is fully viewable; the others show a preview.
    private fun createUiStateItemPhoto(
        fileHelperRepository: FileHelperRepository,
        item: Item.Photo,
        index: Int,
    ): LightboxUiState.Item.Photo = when (index) {
        // shouldOpenWithThirdPartyApp is looked up by file name only for the viewable item; with
        // page 2 and three items, index 2 becomes Viewable and indices 0 and 1 become Preview.
        page -> Photo.Viewable(
            photo = item.photo,
            shouldOpenWithThirdPartyApp = fileHelperRepository.shouldOpenWithThirdPartyApp(item.photo.name),
        )
        else -> Photo.Preview(photo = item.photo)
    }

    /**
     * Several load states collapse into one UI state: both LoadFileInfo.Loading and
     * DownloadCache.Preparing show as LoadCache.Loading, and both load and download failures show
     * as LoadCache.Failed carrying their exception.
     */
    private fun createUiStateItemVideo(item: Item.Video): LightboxUiState.Item.Video =
        when (val videoLoadState = item.videoLoadState) {
            is VideoLoadState.Initial -> Video.Preview(photo = item.photo)
            is VideoLoadState.LoadFileInfo -> when (videoLoadState) {
                is VideoLoadState.LoadFileInfo.Loading -> Video.LoadCache.Loading(photo = item.photo)
                is VideoLoadState.LoadFileInfo.LoadFailed ->
                    Video.LoadCache.Failed(
                        photo = item.photo,
                        exception = videoLoadState.exception,
                    )
            }
            is VideoLoadState.DownloadCache -> when (videoLoadState) {
                is VideoLoadState.DownloadCache.Preparing -> Video.LoadCache.Loading(photo = item.photo)
                is VideoLoadState.DownloadCache.Downloading -> Video.LoadCache.Downloading(
                    photo = item.photo,
                    progress = videoLoadState.progress,
                )
                is VideoLoadState.DownloadCache.DownloadFailed ->
                    Video.LoadCache.Failed(
                        photo = item.photo,
                        exception = videoLoadState.exception,
                    )
            }
            is VideoLoadState.PlayVideo -> when (videoLoadState) {
                is VideoLoadState.PlayVideo.Playing -> Video.PlayVideo.Playable(
                    photo = item.photo,
                    videoFileUri = videoLoadState.videoFileUri,
                )
                is VideoLoadState.PlayVideo.PlayFailed -> Video.PlayVideo.Failed(
                    photo = item.photo,
                    videoFileUri = videoLoadState.videoFileUri,
                    exception = videoLoadState.exception,
                )
            }
        }

    private fun createUiStateItemLivePhoto(
        fileHelperRepository: FileHelperRepository,
        item: Item.LivePhoto,
        index: Int,
    ): LightboxUiState.Item.LivePhoto {
        // The image takes the live photo's own index, so it is Viewable only on the current page,
        // while the video part is built without regard to the page.
        val photoItem = createUiStateItemPhoto(fileHelperRepository, item.image, index)
        val videoItem = createUiStateItemVideo(item.video)
        return LightboxUiState.Item.LivePhoto(
            image = photoItem,
            video = videoItem,
        )
    }
}
