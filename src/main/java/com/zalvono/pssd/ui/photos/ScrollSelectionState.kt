/*
 * Where the pointer's photo lies relative to the drag's anchor photo.
 */
package com.zalvono.pssd.ui.photos

internal enum class ScrollSelectionState {
    AfterFirstItem,
    BeforeFirstItem,
    OnFirstItem
}
