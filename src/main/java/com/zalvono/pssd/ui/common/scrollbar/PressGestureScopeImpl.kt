/*
 * Implements the press-gesture scope with a mutex used as a gate: reset locks it before a press,
 * release or cancel unlocks it, and waiters suspend until then. Density members come from the
 * given density.
 */
package com.zalvono.pssd.ui.common.scrollbar

import androidx.compose.foundation.gestures.GestureCancellationException
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.sync.Mutex

internal class PressGestureScopeImpl(density: Density) : PressGestureScope, Density by density {
  private var isReleased: Boolean = false
  private var isCanceled: Boolean = false
  // Mutex to block/release the ongoing gesture.
  private val mutex = Mutex()

  override suspend fun awaitRelease() {
    if (!tryAwaitRelease()) {
      throw GestureCancellationException("The press gesture was canceled.")
    }
  }

  override suspend fun tryAwaitRelease(): Boolean {
    if (!isReleased && !isCanceled) {
      // This suspends until release or cancel unlocks. Unlocking at once keeps the gate open for
      // other waiters, and a cancel makes this return false.
      mutex.lock()
      mutex.unlock()
    }
    return isReleased
  }

  fun cancel() {
    isCanceled = true
    mutex.unlock()
  }

  fun release() {
    isReleased = true
    mutex.unlock()
  }

  suspend fun reset() {
    mutex.lock()
    isReleased = false
    isCanceled = false
  }
}
