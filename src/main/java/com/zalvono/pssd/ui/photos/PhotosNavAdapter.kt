/*
 * Holds optional navigate and current-item callbacks that a host assigns later. Until they are
 * set, navigate does nothing and getCurrentNavItem returns null.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.ui.navigation.PhotosNavItem

class PhotosNavAdapter {

    var onNavigate: ((PhotosNavItem) -> Unit)? = null

    var onGetNavItem: (() -> PhotosNavItem?)? = null

    fun navigate(item: PhotosNavItem) {
        onNavigate?.invoke(item)
    }

    fun getCurrentNavItem(): PhotosNavItem? {
        return onGetNavItem?.invoke()
    }
}
