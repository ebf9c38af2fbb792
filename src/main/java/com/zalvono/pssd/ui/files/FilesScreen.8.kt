package com.zalvono.pssd.ui.files

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.isAtBottom
import com.zalvono.pssd.ui.BeeEasing
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.util.StringUtil

@Composable
fun DownloadCacheDialog(
    dialogState: DownloadCacheDialogState,
    onCancelClick: () -> Unit,
    onDismissingEnd: () -> Unit,
) {
    // This state sits outside the Shown check, so it survives the dialog closing and reopening.
    // The animation eases each target change over 200 ms: a jump from 0.2 to 0.6 glides rather
    // than snaps.
    var progress by remember { mutableStateOf(0f) }
    val animateProgressWatcher by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(200, easing = BeeEasing.DEFAULT_EASING),
        label = "DownloadCacheDialog",
    )

    if (dialogState is DownloadCacheDialogState.Shown) {
        // Dismiss requests are ignored; the dialog closes only through its own state.
        Dialog(
            onDismissRequest = { /* nothing */ },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = LightMode.C18, shape = RoundedCornerShape(8.dp)),
            ) {
                Text(
                    text = stringResource(R.string.download),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    color = LightMode.C1,
                    style = BeeFont.LF3,
                )
                // The text uses the animated value, so it moves in step with the bar.
                Text(
                    text = StringUtil.convertProgressToPercentage(animateProgressWatcher),
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .align(Alignment.End),
                    color = LightMode.C1,
                    style = BeeFont.LF7,
                )

                // Any other Shown subtype shows no bar.
                when (dialogState) {
                    is DownloadCacheDialogState.Shown.Preparing -> {
                        // This resets the target so a new download restarts from zero rather than
                        // the last value; the bar shown here is indeterminate.
                        progress = 0f
                        PreparingProgress()
                    }

                    is DownloadCacheDialogState.Shown.Downloading -> {
                        progress = dialogState.progress
                        DownloadingProgress(animateProgressWatcher)
                    }

                    is DownloadCacheDialogState.Shown.Dismissing -> {
                        // Setting the target to 1 lets the bar and percentage run to full before
                        // the dialog closes.
                        progress = 1f
                        DownloadingProgress(animateProgressWatcher)
                    }

                    else -> { /* nothing */ }
                }

                Spacer(Modifier.size(40.dp))
                Text(
                    text = stringResource(R.string.str_cancel),
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                        .align(Alignment.End)
                        .clickable { onCancelClick() },
                    color = LightMode.C20,
                    style = BeeFont.LF7,
                )
            }
        }
        // This is passed the animated value rather than the target, so it sees the position the
        // bar actually shows.
        animateProgressWatcher
            .detectDownloadCacheDialogDismissingEnd(dialogState, onDismissingEnd)
    }
}

@Composable
private fun PreparingProgress() {
    LinearProgressIndicator(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = LightMode.C20,
        trackColor = LightMode.C11.copy(alpha = 0.5f),
    )
}

@Composable
private fun DownloadingProgress(progress: Float) {
    LinearProgressIndicator(
        progress = progress,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = LightMode.C20,
        trackColor = LightMode.C11.copy(alpha = 0.5f),
    )
}

@Composable
fun detectListScrolledToBottom(listState: LazyListState, onScrollToBottom: () -> Unit) {
    val atBottom = listState.isAtBottom
    // Keyed on atBottom, the effect reruns only when that flag changes. It fires once per arrival
    // at the bottom, including on first composition, and not again while the list stays there.
    LaunchedEffect(atBottom) {
        if (atBottom) {
            onScrollToBottom()
        }
    }
}
