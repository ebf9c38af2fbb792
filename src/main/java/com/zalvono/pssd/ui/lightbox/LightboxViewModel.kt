/*
 * Holds the lightbox pager's items (photos, videos and live photos), the current page, the initial
 * file ID and a pending snackbar in one MutableStateFlow, and combines it with the config flag for
 * the merge-photo bubble to publish uiState. Callers first fill the list with setPhotoList or
 * setFileList, then change single pages: photo loading flags, video loading through
 * CheckToDownloadFileCache, and playback failures. Download progress comes back through a
 * callback, is throttled to one update per 200 ms, and is written into the page's item. Each item
 * change copies the list and replaces one index through updateItem. A keyed 15-second timer posts
 * a snackbar if a page is still loading when it fires.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.model.toBeeFile
import com.zalvono.pssd.model.toBeePhoto
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.CheckToDownloadFileCache
import com.zalvono.pssd.ui.files.DownloadCacheResult
import com.zalvono.pssd.ui.lightbox.VideoLoadState.DownloadCache
import com.zalvono.pssd.ui.lightbox.VideoLoadState.LoadFileInfo
import com.zalvono.pssd.ui.lightbox.VideoLoadState.PlayVideo
import com.zalvono.pssd.ui.lightbox.ViewModelState.Item
import com.zalvono.pssd.ui.lightbox.ViewModelState.Item.LivePhoto
import com.zalvono.pssd.ui.lightbox.ViewModelState.Item.Photo
import com.zalvono.pssd.ui.lightbox.ViewModelState.Item.Video
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The dispatcher goes both to the base class and to every CheckToDownloadFileCache built in
 * checkCache.
 */
class LightboxViewModel(
    private val filesRepository: FilesRepository,
    private val pathRepository: PathRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val resourceRepository: ResourceRepository,
    private val configRepository: ConfigRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(
    ioDispatcher = ioDispatcher
) {
    /**
     * Holds the checker from the most recent checkCache call so that cancelDownloadCache can stop
     * it; each new call overwrites the reference.
     */
    private var checkToDownloadFileCache: CheckToDownloadFileCache? = null

    /**
     * Wall-clock time of the last progress update that was applied. It starts at 0, so the first
     * progress update always passes the 200 ms check.
     */
    private var lastHandleDownloadingFileStateTimeMillis = 0L

    /**
     * Set by setLastPageBeePhoto and cleared on read by getAndResetLastPageBeePhoto.
     */
    private var lastPageBeePhoto: BeePhoto? = null

    private val viewModelState = MutableStateFlow(
        ViewModelState(items = listOf(), initialPageFileID = "", page = 0, snackbar = null)
    )

    private val hasMergePhotoBubbleShwon: Flow<Boolean> = configRepository.hasMergePhotoBubbleShown

    /**
     * Eagerly starts collecting at once. Until the config flow emits, the initial value treats the
     * merge-photo bubble as already shown.
     */
    val uiState: StateFlow<LightboxUiState> = combine(viewModelState, hasMergePhotoBubbleShwon) { state, hasMergePhotoBubbleShown ->
        state.toUiState(fileHelperRepository, hasMergePhotoBubbleShown)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = viewModelState.value.toUiState(fileHelperRepository, true)
    )

    fun setPhotoList(photoList: List<BeePhoto>) {
        // Replaces the whole item list but keeps page, initialPageFileID and snackbar. A live
        // photo becomes one LivePhoto item whose image must have FileType.Image and whose mov must
        // have FileType.Video, or the casts below throw ClassCastException.
        viewModelState.update { state ->
            val items = mutableListOf<Item>()
            photoList.forEach { beePhoto ->
                val item = if (beePhoto is BeePhoto.LivePhoto) {
                    val image = createViewModelStateItem(beePhoto.image) as Photo
                    val video = createViewModelStateItem(beePhoto.mov) as Video
                    LivePhoto(
                        image = image,
                        video = video
                    )
                } else {
                    createViewModelStateItem(beePhoto)
                }
                items.add(item)
            }
            state.copy(
                items = items
            )
        }
    }

    private fun createViewModelStateItem(beePhoto: BeePhoto): Item {
        // Videos start in VideoLoadState.Initial and photos start not loading.
        return when (beePhoto.fileType) {
            BeePhoto.FileType.Image -> Photo(photo = beePhoto, isLoading = false)
            BeePhoto.FileType.Video -> Video(photo = beePhoto, videoLoadState = VideoLoadState.Initial)
        }
    }

    fun setFileList(fileList: List<BeeFile>) {
        setPhotoList(fileList.map { it.toBeePhoto() })
    }

    fun setInitialPageFileID(fileID: String) {
        viewModelState.update { state ->
            state.copy(initialPageFileID = fileID)
        }
    }

    /**
     * page must be a valid index, since items[page] is read directly. Video pages are ignored, and
     * for a live photo only its image part changes. Nothing is written when the flag is already
     * equal, so uiState does not emit a redundant update.
     */
    fun setPhotoLoading(page: Int, isLoading: Boolean) {
        val item = viewModelState.value.items[page]
        val imageItem = when (item) {
            is Photo -> item
            is Video -> return
            is LivePhoto -> item.image
        }
        if (imageItem.isLoading != isLoading) {
            val newItem = when (item) {
                is Photo -> imageItem.copy(isLoading = isLoading)
                is LivePhoto -> item.copy(image = imageItem.copy(isLoading = isLoading))
                is Video -> return
            }
            updateItem(page, newItem)
        }
    }

    /**
     * Marks the standalone video, or the video half of a live photo, as DownloadCache.Preparing.
     * Photo pages are ignored.
     */
    fun setVideoLoading(page: Int) {
        val item = viewModelState.value.items[page]
        val videoItem = when (item) {
            is Photo -> return
            is Video -> item
            is LivePhoto -> item.video
        }
        val newVideoLoadState = DownloadCache.Preparing
        val newItem = when (item) {
            is Video -> {
                videoItem.copy(videoLoadState = newVideoLoadState)
            }
            is LivePhoto -> {
                item.copy(video = videoItem.copy(videoLoadState = newVideoLoadState))
            }
            else -> return
        }
        updateItem(page, newItem)
    }

    fun setPage(page: Int) {
        // An out-of-range page leaves the state unchanged. For example, with 3 items, setPage(3)
        // keeps the previous page.
        viewModelState.update { state ->
            state.copy(page = page.takeIf { it in state.items.indices } ?: return@update state)
        }
    }

    fun checkLoadingTime(page: Int) {
        // Cancelling first keeps at most one pending loading check under this key.
        cancelCheckingLoadingTime()
        startTimerToCheckLoadingTime(page)
    }

    private fun startTimerToCheckLoadingTime(page: Int) {
        // Fires after 15000 ms and checks the page captured when the timer started, not the page
        // shown at that moment.
        startTimer(key = TIMER_KEY_LOADING_TOO_LONG, timeMillis = 15000) {
            if (isItemStillLoading(page)) {
                viewModelState.update { state ->
                    state.copy(
                        snackbar = SnackbarState.SimpleMessage(
                            key = SNACKBAR_KEY_LOADING_TOO_LONG,
                            message = resourceRepository.getString(R.string.snackbar_preparing_time_too_long)
                        )
                    )
                }
            }
        }
    }

    /**
     * For a live photo only the image's flag counts, so a still-downloading video half does not
     * count as loading.
     */
    fun isItemStillLoading(page: Int): Boolean {
        val item = viewModelState.value.items[page]
        return when (item) {
            is Photo -> item.isLoading
            is Video -> {
                when (item.videoLoadState) {
                    is LoadFileInfo.Loading, is DownloadCache.Preparing, is DownloadCache.Downloading -> {
                        true
                    }
                    else -> false
                }
            }
            is LivePhoto -> item.image.isLoading
        }
    }

    private fun cancelCheckingLoadingTime() {
        cancelTimer(TIMER_KEY_LOADING_TOO_LONG)
    }

    fun cancelAllCheckingLoadingTimes() {
        cancelTimers()
    }

    fun loadVideo(page: Int) {
        val items = viewModelState.value.items
        val item = items[page]
        // Failure snackbars are shown only for standalone videos. For a live photo the failure is
        // only stored in its video state, and showPlayLivePhotoFailedSnackbar can surface it
        // later.
        val isVideoItem = (item as? Video) != null
        val videoItem = when (item) {
            is Video -> item
            is LivePhoto -> item.video
            else -> return
        }

        launchOnIO {
            updateVideoLoadState(page, LoadFileInfo.Loading)
            // Canceled leaves the state as cancelDownloadCache set it.
            when (val result = checkCache(page, videoItem.photo)) {
                is DownloadCacheResult.Canceled -> {}
                is DownloadCacheResult.Successful -> {
                    val fileUri = result.cacheFileUri.toString()
                    // The file is cached but flagged for another app, so PlayFailed still carries
                    // the URI for the UI to hand over.
                    if (fileHelperRepository.shouldOpenWithThirdPartyApp(videoItem.photo.name)) {
                        updateVideoLoadState(page, PlayVideo.PlayFailed(fileUri, IllegalStateException("Should open with third party app.")))
                    } else {
                        updateVideoLoadState(page, PlayVideo.Playing(fileUri))
                    }
                }
                is DownloadCacheResult.Failed.GetFileInfoFailed -> {
                    updateVideoLoadState(page, LoadFileInfo.LoadFailed(result.e))
                    if (isVideoItem) {
                        showVideoLoadFailSnackbar(result.e)
                    }
                }
                is DownloadCacheResult.Failed.DownloadFailed -> {
                    updateVideoLoadState(page, DownloadCache.DownloadFailed(result.e))
                    if (isVideoItem) {
                        showVideoLoadFailSnackbar(result.e)
                    }
                }
            }
        }
    }

    private fun showVideoLoadFailSnackbar(exception: Exception) {
        // A missing file gets its own message, and every other exception is reported as network
        // instability.
        val message = if (exception is FileNotFoundException) {
            resourceRepository.getString(R.string.error_file_not_found)
        } else {
            resourceRepository.getString(R.string.error_network_instability)
        }
        viewModelState.update { state ->
            state.copy(
                snackbar = SnackbarState.SimpleMessage(
                    key = SNACKBAR_KEY_VIDEO_LOAD_FAILED,
                    message = message
                )
            )
        }
    }

    private suspend fun checkCache(
        page: Int,
        beePhoto: BeePhoto
    ): DownloadCacheResult {
        // A new checker is created per call and stored before invoke suspends, so
        // cancelDownloadCache can reach it while the download runs. The callback reports progress
        // for the page captured here.
        return CheckToDownloadFileCache(
            initialBeeFile = beePhoto.toBeeFile(fileHelperRepository),
            coroutineScope = viewModelScope,
            pathRepository = pathRepository,
            filesRepository = filesRepository,
            fileHelperRepository = fileHelperRepository,
            onCollectDownloadFileState = { newDownloadFileState ->
                handleDownloadFileState(page, newDownloadFileState)
            },
            ioDispatcher = ioDispatcher
        ).also { instance ->
            this.checkToDownloadFileCache = instance
        }.invoke()
    }

    private fun handleDownloadFileState(
        page: Int,
        newDownloadFileState: DownloadFileState
    ) {
        when (newDownloadFileState) {
            is DownloadFileState.Downloading -> {
                // For example, 5,000,000 of 20,000,000 bytes gives 0.25.
                val progress = newDownloadFileState.bytesDoneLength.toFloat() / newDownloadFileState.contentLength

                val dontHandle = dontHandleDownloadingFileState(progress)
                if (dontHandle) {
                    return
                }

                updateVideoLoadState(page, DownloadCache.Downloading(progress))
            }
            is DownloadFileState.Preparing -> {
                // Getting file info maps back to LoadFileInfo.Loading, and any other preparing
                // step maps to DownloadCache.Preparing. Other download states are ignored here,
                // because the final outcome comes from the value checkCache returns.
                when (newDownloadFileState) {
                    DownloadFileState.Preparing.GettingFileInfo -> {
                        updateVideoLoadState(page, LoadFileInfo.Loading)
                    }
                    else -> {
                        updateVideoLoadState(page, DownloadCache.Preparing)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Returns true when the update should be dropped. For example, with the last applied update at
     * 1000 ms, progress 0.4 at 1150 is dropped, while 0.5 at 1200 is applied and moves the
     * timestamp to 1200. A progress of 1.0 is applied regardless of timing.
     */
    private fun dontHandleDownloadingFileState(progress: Float): Boolean {
        val now = System.currentTimeMillis()
        val checker = { progress == 1F || now - lastHandleDownloadingFileStateTimeMillis >= 200 }

        // Skip progress updates arriving within 200 ms of the last handled one, unless finished
        val dontHandle = !checker()

        if (!dontHandle) {
            lastHandleDownloadingFileStateTimeMillis = now
        }

        return dontHandle
    }

    fun cancelDownloadCache(page: Int) {
        launchOnIO {
            // Cancels the stored checker, clears it, then resets the page to Initial so the video
            // can be loaded again.
            checkToDownloadFileCache?.cancel()

            checkToDownloadFileCache = null

            updateVideoLoadState(page, VideoLoadState.Initial)
        }
    }

    /**
     * Only acts on a standalone Video that is currently Playing, keeping its URI in the failed
     * state. Live photos and other states are left unchanged.
     */
    fun setPlayVideoFailed(page: Int, exception: Exception) {
        val item = viewModelState.value.items[page]
        if (item is Video) {
            val videoLoadState = item.videoLoadState
            if (videoLoadState is PlayVideo.Playing) {
                updateVideoLoadState(page, PlayVideo.PlayFailed(videoLoadState.videoFileUri, exception))
            }
        }
    }

    private fun updateVideoLoadState(page: Int, videoLoadState: VideoLoadState) {
        // Bounds check first, because download callbacks can arrive after the list was replaced
        // with a shorter one.
        if (!(page >= 0 && page < viewModelState.value.items.size)) {
            return
        }
        val item = viewModelState.value.items[page]
        val newItem = when (item) {
            is Video -> item.copy(videoLoadState = videoLoadState)
            is LivePhoto -> item.copy(video = item.video.copy(videoLoadState = videoLoadState))
            else -> return
        }
        updateItem(page, newItem)
    }

    private fun updateItem(page: Int, newItem: Item) {
        // The write runs in place, so reading viewModelState.value right after this call shows
        // the new item. Pages no longer in the list are ignored.
        viewModelState.update { state ->
            if (page !in state.items.indices) return@update state
            val items = state.items.toMutableList()
            items[page] = newItem
            state.copy(
                items = items
            )
        }
    }

    fun clearSnackbar() {
        // Clears the snackbar on the IO dispatcher, the same path the failure snackbars are set
        // on.
        launchOnIO {
            viewModelState.update { state ->
                state.copy(snackbar = null)
            }
        }
    }

    fun setLastPageBeePhoto(photo: BeePhoto) {
        lastPageBeePhoto = photo
    }

    /**
     * Returns the stored photo once, so a second call returns null until it is set again.
     */
    fun getAndResetLastPageBeePhoto(): BeePhoto? {
        val lastBeePhoto = lastPageBeePhoto
        lastPageBeePhoto = null
        return lastBeePhoto
    }

    /**
     * Posts the stored load or download exception of a live photo's video. Nothing is shown for
     * non-live pages or for other video states.
     */
    fun showPlayLivePhotoFailedSnackbar(page: Int) {
        launchOnIO {
            val item = viewModelState.value.items[page]
            if (item !is LivePhoto) return@launchOnIO

            val exception = when (val videoLoadState = item.video.videoLoadState) {
                is LoadFileInfo.LoadFailed -> videoLoadState.exception
                is DownloadCache.DownloadFailed -> videoLoadState.exception
                else -> return@launchOnIO
            }

            showVideoLoadFailSnackbar(exception)
        }
    }

    /**
     * Persists the flag. uiState picks it up when configRepository's flow emits the new value.
     */
    fun dismissMergePhotoBubble() {
        launchOnIO {
            configRepository.saveMergePhotoBubbleShown(true)
        }
    }

    /**
     * The timer key identifies the pending loading check for startTimer and cancelTimer, while the
     * snackbar keys tag which message SnackbarState carries.
     */
    companion object {
        private const val TIMER_KEY_LOADING_TOO_LONG = "loading_too_long"
        private const val SNACKBAR_KEY_LOADING_TOO_LONG = "loading_too_long"
        private const val SNACKBAR_KEY_VIDEO_LOAD_FAILED = "video_load_failed"
    }
}
