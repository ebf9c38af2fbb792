/*
 * Effect result whose dispose does nothing, so disposal releases nothing.
 */
package com.zalvono.pssd.ui.upload

import androidx.compose.runtime.DisposableEffectResult

class UploadQueueScreenDisposable : DisposableEffectResult {
    override fun dispose() {}
}
