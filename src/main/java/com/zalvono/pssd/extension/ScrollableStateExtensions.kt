/*
 * Derives scroll-position facts from lazy list and grid states: whether the list is at its top or
 * bottom, whether it is scrolling, and which visible item sits at mid-viewport or is the last one
 * fully shown. The composable checks wrap their reads in remember and derivedStateOf keyed on the
 * state, so callers recompose only when the boolean result changes.
 */
package com.zalvono.pssd.extension

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyListState.isAtBottom(): Boolean {
    return remember(this) {
        derivedStateOf {
            val visibleItemsInfo = layoutInfo.visibleItemsInfo

            if (layoutInfo.totalItemsCount == 0) {
                false
            } else {
                val lastVisibleItem = visibleItemsInfo.last()

                // The last item must be the final one and must end exactly at this sum. For
                // example, with offsets 0 and 1200, item 9 of 10 must end at 1200.
                val viewportHeight =
                    layoutInfo.viewportEndOffset + layoutInfo.viewportStartOffset

                lastVisibleItem.index + 1 == layoutInfo.totalItemsCount &&
                    lastVisibleItem.offset + lastVisibleItem.size == viewportHeight
            }
        }
    }.value
}

fun LazyListState.isAtTop(): Boolean = firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0

suspend fun LazyListState.scrollToTop(coroutineScope: CoroutineScope) {
    scrollToItem(0)
}

@Composable
fun LazyListState.isScrolling(): Boolean =
    remember(this) {
        derivedStateOf {
            // Scrolling that stays within item 0 is not reported.
            isScrollInProgress && firstVisibleItemIndex != 0
        }
    }.value

fun LazyListState.getMiddleVisibleItemIndex(): Int? =
    layoutInfo
        .visibleItemsInfo
        .find { (it.offset + it.size) >= (layoutInfo.viewportStartOffset + layoutInfo.viewportSize.height / 2) }
        ?.index

fun LazyGridState.getMiddleVisibleItemIndex(): Int? =
    layoutInfo
        .visibleItemsInfo
        .find { (it.offset.y + it.size.height) >= (layoutInfo.viewportStartOffset + layoutInfo.viewportSize.height / 2) }
        ?.index

fun LazyListState.getLastCompletelyVisibleItemIndex(): Int? =
    layoutInfo
        .visibleItemsInfo
        .reversed()
        .find { (it.offset + it.size) <= layoutInfo.viewportEndOffset }
        ?.index


fun LazyGridState.getLastCompletelyVisibleItemIndex(): Int? =
    layoutInfo
        .visibleItemsInfo
        .reversed()
        .find { (it.offset.y + it.size.height) <= layoutInfo.viewportEndOffset }
        ?.index
