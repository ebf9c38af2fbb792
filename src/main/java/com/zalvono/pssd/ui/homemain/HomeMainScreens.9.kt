package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode

/**
 * Round quick-drop button: a tap opens the drop mask, a drag reports the
 * pointer position in window coordinates to the view model.
 */
@Composable
private fun BeeDropButton(
    model: HomeMainViewModel,
    offset: IntOffset = IntOffset.Zero
) {
    val quickDropMaskOpenState = model.quickDropMaskOpenState
    val clickMode = model.clickMode

    // Drag positions arrive relative to the button, so its window position is cached on every
    // layout and added to them. For example, a button at window (100, 500) with the pointer at
    // local (30, 40) reports (130, 540).
    val positionInWindow = remember { mutableStateOf(Offset.Zero) }
    val positionInRoot = remember { mutableStateOf(Offset.Zero) }
    // The last computed drag position is kept because onDragEnd receives no position. The view
    // model gets the final point seen by onDrag.
    val rawX = remember { mutableStateOf(0f) }
    val rawY = remember { mutableStateOf(0f) }

    // When hidden, the button is not composed at all, so no taps or drags are detected.
    if (model.uploadButtonVisibility.value) {
        val buttonSize = 78.dp
        Box(
            modifier = Modifier
                .offset {
                    offset
                }
                .size(buttonSize)
                .clip(CircleShape)
                .background(if (quickDropMaskOpenState.value) Color.Transparent else LightMode.C1)
                .onGloballyPositioned { coordinates ->
                    positionInWindow.value = coordinates.positionInWindow()
                    positionInRoot.value = coordinates.positionInRoot()
                }
                .clickable {
                    // A tap opens the mask in click mode. A drag start clears clickMode, which
                    // lets the view model tell a tap from a drag.
                    quickDropMaskOpenState.value = true
                    clickMode.value = true
                }
                .then(
                    Modifier.pointerInput(Unit) {
                        // Keyed on Unit, so recomposition does not restart the detector. The
                        // handlers read the remembered state holders, so they still see current
                        // values.
                        detectDragGestures(
                            onDragStart = { clickMode.value = false },
                            onDragEnd = {
                                quickDropMaskOpenState.value = false
                                model.dragEndToQuickDropButton(rawX.value, rawY.value)
                            },
                            onDragCancel = { quickDropMaskOpenState.value = false },
                            onDrag = { change, _ ->
                                rawX.value = change.position.x + positionInWindow.value.x
                                rawY.value = change.position.y + positionInWindow.value.y
                                quickDropMaskOpenState.value = true
                                model.dragToPressQuickDropButton(rawX.value, rawY.value)
                            }
                        )
                        detectDragGesturesAfterLongPress(
                            onDragStart = { clickMode.value = false },
                            onDragEnd = {
                                quickDropMaskOpenState.value = false
                                model.dragEndToQuickDropButton(rawX.value, rawY.value)
                            },
                            onDragCancel = { quickDropMaskOpenState.value = false },
                            onDrag = { change, _ ->
                                rawX.value = change.position.x + positionInWindow.value.x
                                rawY.value = change.position.y + positionInWindow.value.y
                                quickDropMaskOpenState.value = true
                                model.dragToPressQuickDropButton(rawX.value, rawY.value)
                            }
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // While the mask is open, the icon is dropped and the background is transparent.
            if (!quickDropMaskOpenState.value) {
                Image(
                    painter = painterResource(id = R.drawable.bt_upload),
                    contentDescription = stringResource(id = R.string.str_null),
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    colorFilter = ColorFilter.tint(LightMode.C4)
                )
            }
        }
    }
}
