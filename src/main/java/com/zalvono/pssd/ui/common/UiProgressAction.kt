/*
 * Progress-bar flag starts false and can be set only inside this class.
 */
package com.zalvono.pssd.ui.common

sealed class UiProgressAction {

    var progressBarShow: Boolean = false
        private set
}
