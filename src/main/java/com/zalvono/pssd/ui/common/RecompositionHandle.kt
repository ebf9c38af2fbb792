package com.zalvono.pssd.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

@Composable
fun rememberRecompositionHandle(): RecompositionHandle {
    val state = remember { mutableIntStateOf(0) }
    val handle = remember { RecompositionHandle { state.intValue++ } }
    // Reading the counter here makes this scope recompose whenever the handle bumps it.
    LaunchedEffect(state.intValue) {
    }
    return handle
}

fun interface RecompositionHandle {
    fun recompose()
}
