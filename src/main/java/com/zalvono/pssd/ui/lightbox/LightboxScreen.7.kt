package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.github.alveren.compose.media.MediaState
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.nonRippleClickable
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.player.isReady

@Composable
private fun LoadMediaFailedPage(
    onClick: (() -> Unit)? = null,
) {
    // Adds the click handler only when onClick is given; otherwise the modifier is unchanged.
    val defaultModifier = Modifier.fillMaxSize().run { onClick?.let { nonRippleClickable(onClick = it) } ?: this }
    Column(
        modifier = defaultModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Equal weights above and below keep the icon vertically centred.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail_xl),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun OpenWithThirdPartyPage(
    message: String,
    buttonLabel: String,
    onClick: (() -> Unit)? = null,
    onButtonClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .run { onClick?.let { nonRippleClickable(onClick = it) } ?: this },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = LightMode.C4,
                textAlign = TextAlign.Center,
                style = BeeFont.LF7,
            )
            TextButton(onClick = onButtonClick) {
                Text(
                    text = buttonLabel,
                    color = LightMode.C6,
                    style = BeeFont.LF7,
                )
            }
        }
    }
}

@Composable
private fun rememberVideoItemThumbnailVisible(
    video: LightboxUiState.Item.Video,
    index: Int,
    isActive: Boolean
): Boolean {
    // Set once the page has been ready, so the thumbnail stays hidden afterwards
    var readyOnce by remember { mutableStateOf(false) }
    // Recomputed only when the video, index or active flag changes, so a later ready signal shows
    // up only on the next key change.
    val visible by remember(video, index, isActive) {
        mutableStateOf(
            if (!isActive) {
                // Inactive pages always keep the thumbnail.
                true
            } else {
                var show = false
                // An active page in a failed state never shows the thumbnail, and once readyOnce
                // is set it stays hidden for this composable even across key changes.
                if (video !is LightboxUiState.Item.Video.LoadCache.Failed &&
                    video !is LightboxUiState.Item.Video.PlayVideo.Failed &&
                    !readyOnce
                ) {
                    // Latches readyOnce the first time isReady reports true; a page that is ready
                    // on first check shows no thumbnail.
                    if (isReady(index)) {
                        readyOnce = true
                    }
                    if (!isReady(index)) {
                        show = true
                    }
                }
                show
            }
        )
    }
    return visible
}

/**
 * Set the initial controller visibility for the first video composing.
 */
@Composable
private fun checkToInitializeControllerVisibility(state: MediaState, index: Int) {
    var flag by remember { mutableStateOf(false) }
    // After the first ready state the controller visibility is no longer touched, so later user
    // toggles are kept.
    if (flag) return
    if (isReady(index)) {
        flag = true
        state.isControllerShowing = true
    } else {
        // Until the page is ready the controller is forced hidden on every recomposition.
        state.isControllerShowing = false
    }
}
