package com.zalvono.pssd.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.ui.base.SnackbarState
import kotlinx.coroutines.CoroutineScope

@Composable
fun SystemBarsPaddingBox(
    color: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit
) {
    // The outer box paints color behind the system bars, while the inner box keeps content inside
    // them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
            content = content
        )
    }
}

@Composable
private fun SystemBarsPaddingSurfaceContent(
    color: Color,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars), // Ensure it applies to all system bars
        color = color
    ) {
        content()
    }
}

// Ignores clicks arriving within delayMillis of the last accepted one.
@Composable
fun debounceOnClick(delayMillis: Long = 1000L, onClick: () -> Unit): () -> Unit {
    // Not keyed, so the last accepted time survives when onClick changes. Starting at 0 lets the
    // first click through.
    val lastClickTime = remember { mutableStateOf(0L) }

    return remember(delayMillis, onClick) {
        {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime.value >= delayMillis) {
                lastClickTime.value = currentTime
                onClick()
            }
        }
    }
}

@Composable
fun getNavigationBarsHorizontalPaddingValues(): Pair<Dp, Dp> {
    val windowInsets = WindowInsets.navigationBars
    val density = LocalDensity.current
    // Fixed to Ltr so the pair is always the physical left then right side, even in right-to-left
    // layouts.
    val layoutDirection = LayoutDirection.Ltr

    val leftPadding = windowInsets.getLeft(density, layoutDirection).toDp()
    val rightPadding = windowInsets.getRight(density, layoutDirection).toDp()

    return leftPadding to rightPadding
}

@Composable
fun detectToShowSnackbar(state: SnackbarState?, onShowSnackbar: (SnackbarState) -> Unit) {
    val effectBlock: suspend CoroutineScope.() -> Unit = remember(state, onShowSnackbar) {
        {
            state?.let {
                onShowSnackbar(it)
            }
        }
    }
    // Keyed only on state, so each new non-null state shows once. A null or unchanged state shows
    // nothing, and a new onShowSnackbar alone does not relaunch.
    LaunchedEffect(key1 = state, block = effectBlock)
}
