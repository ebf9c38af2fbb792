package com.zalvono.pssd.ui.files

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

@Composable
private fun FileMenuButton(visible: Boolean, onClick: () -> Unit) {
  // Remembered so the same source survives recomposition of the clickable area.
  val interactionSource = remember { MutableInteractionSource() }
  Box(
    Modifier
      .width(56.dp)
      .fillMaxHeight()
      // Swallows clicks on the surrounding area without showing an indication.
      .clickable(interactionSource = interactionSource, indication = null) {}
  ) {
    // Alpha 0 with enabled false keeps the button in the layout, so the 56dp slot never changes
    // width, and a hidden button takes no clicks.
    IconButton(
      onClick = { onClick() },
      modifier = Modifier
        .size(56.dp)
        .padding(16.dp)
        .alpha(if (visible) 1f else 0f),
      enabled = visible
    ) {
      Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = null
      )
    }
  }
}

@Composable
private fun LoadingMoreItem(modifier: Modifier = Modifier) {
  Box(modifier.padding(16.dp)) {
    CircularProgressIndicator(Modifier.align(Alignment.Center))
  }
}

@Composable
private fun FloatingButton(
  visible: Boolean, enabled: Boolean, offset: IntOffset, onClick: () -> Unit
) {
  Box(
    contentAlignment = Alignment.BottomEnd,
    modifier = Modifier
      .offset { offset }
      .fillMaxSize()
      .padding(20.dp)
  ) {
    // Once the exit animation ends, the button leaves the composition, while enabled only controls
    // clicks when it is shown.
    AnimatedVisibility(
      visible = visible,
      enter = scaleIn(),
      exit = scaleOut()
    ) {
      Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        border = null,
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color.Black,
        ),
        elevation = ButtonDefaults.elevatedButtonElevation(
          defaultElevation = 1.dp,
        ),
        modifier = Modifier
          .size(56.dp)
          .background(Color.Black, shape = CircleShape)
      ) {
        Icon(
          imageVector = Icons.Outlined.Add,
          tint = Color.White,
          contentDescription = null
        )
      }
    }
  }
}
