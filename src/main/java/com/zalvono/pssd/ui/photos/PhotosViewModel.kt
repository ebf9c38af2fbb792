/*
 * Turns a photo list, read first from a disk cache and then from a remote folder, into grid rows
 * grouped by day, month or year, and tracks a capped multi-selection over it. Data moves one way.
 * originalPhotoList feeds mergedPhotoList through the merge helpers, and processedPhotoList picks
 * the merged or the raw list by the mergePhotoEnable setting. items lays that list out with the
 * current column count and time unit, and uiState joins items with viewModelState and the
 * selection mode. Selection calls index into processedPhotoList and do nothing while the first
 * load is running.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.DataSourceType
import com.zalvono.pssd.model.PhotoListType
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.GetPhotoListResult
import com.zalvono.pssd.repository.PhotosRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.common.selection.ItemSelectable
import com.zalvono.pssd.ui.common.selection.SelectionState
import com.zalvono.pssd.ui.files.SelectionModeState
import com.zalvono.pssd.ui.photos.merge.BaseMergePhotoHelper
import com.zalvono.pssd.ui.photos.merge.MergeLivePhotoHelper
import com.zalvono.pssd.ui.photos.merge.MergePhotoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlin.collections.emptyList
import kotlin.collections.listOf
import kotlin.ranges.IntRange

/**
 * Minimum cell widths per time unit; getSpanCount divides the screen width by each, so a smaller
 * minimum gives more columns.
 */
val PHOTOS_LIST_ITEM_YEAR_MIN_SIZE_DP = 45.dp
val PHOTOS_LIST_ITEM_MONTH_MIN_SIZE_DP = 80.dp
val PHOTOS_LIST_ITEM_DAY_MIN_SIZE_DP = 105.dp

/**
 * Property initializers run in declaration order before the init block, so the stateIn initial
 * values below are built from ViewModelState.default, not from measured span counts.
 */
class PhotosViewModel(
    private val photosType: PhotosType,
    private val filesRepository: FilesRepository,
    private val photosRepository: PhotosRepository,
    private val resourceRepository: ResourceRepository,
    private val configRepository: ConfigRepository,
    private val fileHelperRepository: FileHelperRepository,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher), ItemSelectable<BeePhoto> {

    /**
     * Holds loading flags, column counts, time unit, scroll request and snackbar text; every write
     * goes through update, so concurrent coroutines do not lose each other's changes.
     */
    private val viewModelState = MutableStateFlow(ViewModelState.default)

    /**
     * Its selections list is index-aligned with processedPhotoList and is reset to all false each
     * time that list emits.
     */
    private val selectionState = MutableStateFlow(SelectionState.createDefault<BeePhoto>())

    /**
     * Raw photos as built by createBeePhotoHelper; updatePhotoList is the only writer and always
     * replaces the list whole.
     */
    private val originalPhotoList = MutableStateFlow<List<BeePhoto.Photo>>(emptyList())

    /**
     * Order matters: MergeLivePhotoHelper works on the output of MergePhotoHelper, not on the raw
     * list.
     */
    private val mergePhotoHelpers: List<BaseMergePhotoHelper> by lazy {
        listOf<BaseMergePhotoHelper>(MergePhotoHelper(), MergeLivePhotoHelper())
    }

    /**
     * Computed on every new raw list even while merging is turned off, so switching the setting on
     * needs no new work.
     */
    private val mergedPhotoList = originalPhotoList
        .map { list ->
            var mergingList: List<BeePhoto> = list
            mergePhotoHelpers.forEach { helper ->
                mergingList = helper.mergePhotos(mergingList)
            }
            mergingList
        }
        .flowOn(ioDispatcher)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList<BeePhoto>()
        )

    /**
     * combine waits until all three sources have a value, then emits on a change to any of them,
     * so a new raw list can emit once alongside the previous merged list and again when
     * mergedPhotoList catches up. photoCount follows the chosen list, so with merging on it counts
     * merged entries.
     */
    private val processedPhotoList = combine(
        originalPhotoList,
        configRepository.mergePhotoEnable,
        mergedPhotoList
    ) { list, mergePhotoEnable: Boolean, newList: List<BeePhoto> ->
        if (mergePhotoEnable) newList else list
    }
        .onEach { list ->
            viewModelState.update { state ->
                state.copy(
                    photoCount = list.size
                )
            }
            // This rebuilds selections whenever the list, the merge setting or the merge result
            // changes, including when the list is the same.
            selectionState.update { state ->
                state.copy(
                    selections = List(list.size) { false }
                )
            }
        }
        .flowOn(ioDispatcher)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    private val photosUiStateItemHelper by lazy {
        PhotosUiStateItemHelper()
    }

    /**
     * Rebuilt on any viewModelState change, including snackbar or scroll request updates, not only
     * time unit or span count changes; the column count comes from getSpanCount, which reads the
     * current time unit.
     */
    private val items = combine(viewModelState, processedPhotoList) { state, list ->
        photosUiStateItemHelper.createListItems(
            getSpanCount(state.spanCount),
            state.timeUnit,
            list
        )
    }
        .flowOn(ioDispatcher)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = photosUiStateItemHelper.createListItems(
                getSpanCount(ViewModelState.default.spanCount),
                ViewModelState.default.timeUnit,
                emptyList()
            )
        )

    private val selectionModeHelper by lazy {
        PhotosSelectionModeHelper()
    }

    /**
     * Recomputed whenever the selection or the rows change; the selected list is built first and
     * then passed into the mode state.
     */
    private val selectionModeState = combine(selectionState, items) { state, list ->
        val selectedList = selectionModeHelper.createSelectedList(state, list)
        selectionModeHelper.createSelectionModeState(state, selectedList)
    }
        .flowOn(ioDispatcher)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = SelectionModeState.createDefault()
        )

    /**
     * The only public state stream; its initial value comes from the default view model state,
     * before init has measured the screen.
     */
    val uiState = combine(viewModelState, items, selectionModeState) { state, items, selectionModeState ->
        state.toUiState(
            getSpanCount(state.spanCount),
            items,
            selectionModeState
        )
    }
        .flowOn(ioDispatcher)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = viewModelState.value.toUiState(
                getSpanCount(ViewModelState.default.spanCount),
                items = emptyList(),
                selectionModeState = SelectionModeState.createDefault()
            )
        )

    /**
     * Lazy, so it is first created when updatePhotoList receives its first successful result.
     */
    private val createBeePhotoHelper by lazy {
        CreateBeePhotoHelper(
            fileHelperRepository,
            resourceRepository
        )
    }

    /**
     * getSpanCount runs before the first load, so rows built from loaded photos use measured
     * columns. Only the Backup screen watches the remote backup folder and reloads when it
     * changes.
     */
    init {
        getSpanCount()
        getPhotoList(isRefreshList = false)

        if (photosType == PhotosType.Backup) {
            detectRemoteBackupFolderChanged {
                refreshList()
            }
        }
    }

    val timeUnit: PhotosTimeUnit
        get() = viewModelState.value.timeUnit

    /**
     * Integer division floors the result. A 1080-pixel screen with dp2px at 3 px per dp gives
     * 1080/135 = 8 year columns, 1080/240 = 4 month columns and 1080/315 = 3 day columns. A screen
     * narrower than a minimum width gives 0.
     */
    private fun getSpanCount() {
        val screenWidth = resourceRepository.getScreenWidth()
        val yearItemPixel = resourceRepository.dp2px(PHOTOS_LIST_ITEM_YEAR_MIN_SIZE_DP.value).toInt()
        val monthItemPixel = resourceRepository.dp2px(PHOTOS_LIST_ITEM_MONTH_MIN_SIZE_DP.value).toInt()
        val dayItemPixel = resourceRepository.dp2px(PHOTOS_LIST_ITEM_DAY_MIN_SIZE_DP.value).toInt()
        val yearSpanCount = screenWidth / yearItemPixel
        val monthSpanCount = screenWidth / monthItemPixel
        val daySpanCount = screenWidth / dayItemPixel

        viewModelState.update { state ->
            state.copy(
                spanCount = SpanCount(
                    day = daySpanCount,
                    month = monthSpanCount,
                    year = yearSpanCount
                )
            )
        }
    }

    /**
     * Picks by the timeUnit property, which reads viewModelState.value, not by any time unit that
     * travels with spanCount.
     */
    private fun getSpanCount(spanCount: SpanCount) = when (timeUnit) {
        PhotosTimeUnit.Day -> spanCount.day
        PhotosTimeUnit.Month -> spanCount.month
        PhotosTimeUnit.Year -> spanCount.year
    }

    private fun detectRemoteBackupFolderChanged(onChanged: () -> Unit) {
        var isFirstTime = true
        // stateIn starts with "" and drops values equal to the current one, so a repeated folder
        // string never reaches onChanged. The first value the collector sees, whether "" or a
        // folder already fetched, is skipped by isFirstTime.
        val remoteBackupFolder =
            configRepository.remoteBackupFolder.stateIn(viewModelScope, SharingStarted.Eagerly, "")
        launchOnIO {
            remoteBackupFolder.collect {
                if (isFirstTime) {
                    isFirstTime = false
                } else {
                    onChanged()
                }
            }
        }
    }

    fun refreshList() {
        getPhotoList(isRefreshList = true)
    }

    /**
     * Shows the cache first. It then fetches the root folder id and, for Backup, the session
     * destination in parallel, and loads the remote list only when both are known. isRefreshList
     * chooses which flag marks progress: isRefreshing for a refresh, isLoading for the first load.
     */
    private fun getPhotoList(isRefreshList: Boolean) {
        launchOnIO {
            val photoListType = photosType.toListType()

            // update status
            if (isRefreshList) {
                viewModelState.update { state -> state.copy(isRefreshing = true) }
            } else {
                viewModelState.update { state -> state.copy(isLoading = true) }
            }

            // get cache data
            val cacheList = photosRepository.getCachePhotoList(photoListType)
            // Whether this cache result clears isLoading is decided in updatePhotoList from the
            // list size.
            updatePhotoList(cacheList)

            // get remote data
            val getFolderIdResultsStub = async {
                val rootFolderListResult = filesRepository.getRootFolderList()
                if (rootFolderListResult is NetworkResult.Success) {
                    rootFolderListResult.data.firstRootFolderFileID
                } else {
                    null
                }
            }

            val getBackupFolderResultStub = async {
                // The All list does not use a session destination, so "" is returned and the null
                // check below passes.
                if (photosType == PhotosType.All) {
                    return@async ""
                }
                val sessionResult = filesRepository.getSession()
                if (sessionResult is NetworkResult.Success) {
                    sessionResult.data.destination.toString()
                } else {
                    null
                }
            }

            // awaitAll returns both results in argument order as a list, which is destructured
            // into folderId and subfolderId.
            val (folderId, subfolderId) = awaitAll(
                getFolderIdResultsStub,
                getBackupFolderResultStub
            )

            // If either request failed, both progress flags are cleared and whatever the cache
            // showed stays on screen.
            if (folderId == null || subfolderId == null) {
                viewModelState.update { state -> state.copy(
                    isLoading = false,
                    isRefreshing = false
                ) }
                return@launchOnIO
            }

            val remoteList = photosRepository.getRemotePhotoList(photoListType, folderId, subfolderId)
            updatePhotoList(remoteList)
        }
    }

    /**
     * On success the whole raw list is replaced. A disk cache result clears isLoading only when it
     * has photos, so an empty cache keeps the loading state until the remote result arrives, and
     * it never clears isRefreshing. A remote result clears both flags. Any failure, from cache or
     * remote, clears both flags and keeps the current list.
     */
    private fun updatePhotoList(result: GetPhotoListResult) {
        if (result is GetPhotoListResult.Success) {
            val beePhotos = createBeePhotoHelper.createBeePhotoList(result.list)
            originalPhotoList.value = beePhotos
            viewModelState.update { state ->
                state.copy(
                    isLoading =
                        when(result.dataSourceType) {
                            DataSourceType.DiskCache -> if (beePhotos.isEmpty()) state.isLoading else false
                            DataSourceType.Remote -> false
                        },
                    isRefreshing =
                        when(result.dataSourceType) {
                            DataSourceType.Remote -> false
                            DataSourceType.DiskCache -> state.isRefreshing
                        }
                )
            }
        } else {
            viewModelState.update { state ->
                state.copy(
                    isLoading = false,
                    isRefreshing = false
                )
            }
        }
    }

    /**
     * Returns the list that selection indices refer to, merged or raw depending on the setting.
     */
    fun getPhotoList(): List<BeePhoto> = processedPhotoList.value

    /**
     * The new time unit also changes the column count used by items, so the rows are rebuilt.
     */
    fun changeTimeUnit(timeUnit: PhotosTimeUnit) {
        launchOnIO {
            viewModelState.update { state -> state.copy(timeUnit = timeUnit) }
        }
    }

    /**
     * The request stays in state until clearScrollListRequest is called.
     */
    fun scrollList(scrollTarget: BeePhoto?) {
        if (scrollTarget == null) {
            return
        }

        launchOnIO {
            viewModelState.update { state ->
                state.copy(
                    scrollListRequest = ScrollListRequest(scrollTarget)
                )
            }
        }
    }

    fun clearScrollListRequest() {
        launchOnIO {
            viewModelState.update { state ->
                state.copy(
                    scrollListRequest = null
                )
            }
        }
    }

    /**
     * Selection changes are ignored only while isLoading is set. During a refresh they still
     * apply, but the next emitted list resets all selections.
     */
    override fun setSelectionModeEnable(isEnable: Boolean) {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                state.setSelectionModeEnable(isEnable)
            }
        }
    }

    override fun selectOrUnselectItem(beePhoto: BeePhoto) {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                val list = processedPhotoList.value
                // Items are matched by fileID, and the selection is capped at 500.
                val newState = state.selectOrUnselectItem(
                    items = list,
                    item = beePhoto,
                    maxSelectCount = 500,
                    onCompare = { left, right ->
                        left.fileID == right.fileID
                    }
                )
                // The snackbar is requested from inside the update lambda; it writes to
                // viewModelState, not selectionState.
                val shouldShow = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = state.selectedList.size,
                    newSelectionsSize = newState.selectedList.size,
                    listSize = list.size
                )
                if (shouldShow) {
                    showMaxSelectCountSnackbar()
                }
                newState
            }
        }
    }

    override fun selectAllItems() {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                val list = processedPhotoList.value
                // onExclude returning false keeps every photo eligible, so up to 500 of them get
                // selected.
                val newState = state.selectAllItems(
                    items = list,
                    maxSelectCount = 500,
                    onExclude = { _ -> false }
                )
                val shouldShow = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = state.selectedList.size,
                    newSelectionsSize = newState.selectedList.size,
                    listSize = list.size
                )
                if (shouldShow) {
                    showMaxSelectCountSnackbar()
                }
                newState
            }
        }
    }

    override fun deselectAllItems() {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                state.deselectAllItems()
            }
        }
    }

    /**
     * selectionRange holds indices into processedPhotoList; the 500 cap applies as it does for
     * single selection.
     */
    override fun groupSelectItems(selectionRange: IntRange) {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                val list = processedPhotoList.value
                val newState = state.groupSelectItems(
                    items = list,
                    selectionRange = selectionRange,
                    maxSelectCount = 500
                )
                val shouldShow = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = state.selectedList.size,
                    newSelectionsSize = newState.selectedList.size,
                    listSize = list.size
                )
                if (shouldShow) {
                    showMaxSelectCountSnackbar()
                }
                newState
            }
        }
    }

    /**
     * Same cap and message check as groupSelectItems; the range tracked for drag selection is
     * cleared through clearPreviousScrollSelectSelectionRange.
     */
    override fun scrollSelectItems(selectionRange: IntRange) {
        launchOnIO {
            if (viewModelState.value.isLoading) {
                return@launchOnIO
            }

            selectionState.update { state ->
                val list = processedPhotoList.value
                val newState = state.scrollSelectItems(
                    items = list,
                    selectionRange = selectionRange,
                    maxSelectCount = 500
                )
                val shouldShow = shouldShowMaxSelectionsMessage(
                    oldSelectionsSize = state.selectedList.size,
                    newSelectionsSize = newState.selectedList.size,
                    listSize = list.size
                )
                if (shouldShow) {
                    showMaxSelectCountSnackbar()
                }
                newState
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the selection mutators above, which go through
     * launchOnIO.
     */
    fun clearPreviousScrollSelectSelectionRange() =
            selectionState.update { it.clearPreviousScrollSelectSelectionRange() }

    private fun PhotosType.toListType(): PhotoListType {
        return when (this) {
            PhotosType.All -> PhotoListType.All
            PhotosType.Backup -> PhotoListType.Backup
        }
    }

    /**
     * The message stays until clearSnackbar runs, and a later showMaxSelectCountSnackbar
     * overwrites it.
     */
    fun showSnackbar(message: String) {
        launchOnIO {
            viewModelState.update { state ->
                state.copy(
                        snackbarMessage = message
                )
            }
        }
    }

    /**
     * Updates immediately on the caller's thread rather than through launchOnIO.
     */
    fun clearSnackbar() {
        viewModelState.update { state ->
            state.copy(
                    snackbarMessage = null
            )
        }
    }

    /**
     * The 500 passed as the format argument matches the maxSelectCount used by every selection
     * call.
     */
    private fun showMaxSelectCountSnackbar() {
        viewModelState.update { state ->
            state.copy(snackbarMessage = resourceRepository.getString(R.string.snackbar_max_selections, 500))
        }
    }

    /**
     * True only when this call moved the count onto exactly 500 and the list has more than 500
     * photos. For example, going from 498 to 500 in an 800-photo list shows it, and staying at 500
     * to 500 does not repeat it. Selecting all of exactly 500 photos does not show it, since
     * nothing was left out.
     */
    private fun shouldShowMaxSelectionsMessage(oldSelectionsSize: Int, newSelectionsSize: Int, listSize: Int) =
            oldSelectionsSize != newSelectionsSize && newSelectionsSize == 500 &&
                    listSize > 500
}
