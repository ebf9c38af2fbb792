package com.zalvono.pssd.ui.photos

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.PureTopAppBar
import com.zalvono.pssd.ui.common.RecompositionHandle
import com.zalvono.pssd.ui.files.SelectionModeTopBar

private val PHOTOS_TITLE_HEIGHT_DP = 56.dp
private val PHOTOS_NAVIGATION_HEIGHT_DP = 48.dp

@Composable
private fun PhotosTopBar(
  modifier: Modifier = Modifier,
  state: PhotosUiState,
  onAction1: () -> Unit,
  onAction2: () -> Unit,
  onAction3: () -> Unit
) {
  val selectionModeState = state.selectionModeState
  val selectionMode = selectionModeState.isEnable
  val selectedItemCount = selectionModeState.selectedItemCount
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    PhotosTitle()
    // The selection bar slides in from above and covers the title
    AnimatedVisibility(
      visible = selectionMode,
      enter = slideInVertically { -it },
      exit = slideOutVertically { -it }
    ) {
      SelectionModeTopBar(
        count = selectedItemCount,
        showInfo = false,
        onAction1 = onAction1,
        onAction2 = onAction2,
        onAction3 = onAction3
      )
    }
  }
}

@Composable
private fun PhotosTitle() {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(PHOTOS_TITLE_HEIGHT_DP),
    contentAlignment = Alignment.TopStart
  ) {
    // The explicit Center alignment overrides the Box's TopStart, so the title is centred in the
    // 56dp row.
    Text(
      text = stringResource(id = R.string.tab_photos),
      modifier = Modifier
        .align(Alignment.Center),
      color = LightMode.C1,
      style = BeeFont.LF3
    )
  }
}

@Composable
private fun PhotosScreenContent(
  state: PhotosUiState,
  onAction1: () -> Unit,
  onAction2: () -> Unit,
  onAction3: () -> Unit,
  enabled: Boolean,
  behavior: TopAppBarScrollBehavior,
  controller: NavHostController,
  handle: RecompositionHandle
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The height is fixed to the title height, so the selection bar overlays the title in the same
    // slot instead of pushing the navigation row down.
    PhotosTopBar(
      modifier = Modifier
        .animateContentSize()
        .height(PHOTOS_TITLE_HEIGHT_DP),
      state = state,
      onAction1 = onAction1,
      onAction2 = onAction2,
      onAction3 = onAction3
    )
    // Tab alpha is the inverse of the collapsed fraction: fully expanded gives 1, fully collapsed
    // gives 0, and a collapsed fraction of 0.25 gives 0.75.
    PureTopAppBar(
      height = PHOTOS_NAVIGATION_HEIGHT_DP,
      enabled = enabled,
      navigation = {
        val collapsedFraction = 1f - behavior.state.collapsedFraction
        PhotosNavigation(
          controller = controller,
          tabAlpha = collapsedFraction,
          onUpdate = remember(handle) {
            {
              // The lambda is remembered with handle as key, so PhotosNavigation gets the same
              // instance on every recomposition and a new one only when handle changes.
              handle.recompose()
            }
          }
        )
      },
      behavior = behavior
    )
  }
}
