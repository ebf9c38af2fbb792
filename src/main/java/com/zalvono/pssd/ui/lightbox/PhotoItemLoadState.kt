/*
 * Load status of a photo item: still loading, loaded, or failed.
 */
package com.zalvono.pssd.ui.lightbox

enum class PhotoItemLoadState {
    Loading,
    Loaded,
    LoadFailed,
}
