/*
 * Holds the files screen's refresh, loading and load-more flags together with the current
 * LoadParam; createRefreshKey returns a new random UUID string on each call.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.model.LoadParam
import java.util.UUID

data class FilesLoadState(
    val isRefreshing: Boolean = false,
    val refreshKey: String = "",
    val isLoading: Boolean = false,
    val isLoadingTimeOverOneSecond: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadParam: LoadParam = LoadParam(),
    val isLoadMoreLocked: Boolean = false,
) {
    companion object {
        fun createRefreshKey() = UUID.randomUUID().toString()
    }
}
