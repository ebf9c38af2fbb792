package com.zalvono.pssd.ui.common

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.UiAction
import com.zalvono.pssd.util.Utils

// Clickable rounded card with the bee background image, a title and custom content.
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BeeCard(
    title: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Card(
        onClick = { onClick() },
        modifier = Modifier
            .height(134.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(25.dp),
        backgroundColor = LightMode.C20.copy(alpha = 0.08f),
        elevation = 0.dp
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.padding(start = 20.dp, top = 12.dp)
        ) {
            // Box stacks children in order, so the image is drawn first and stays under the title
            // and content.
            BeeCardBackgroundImage(Modifier, BeeCardBackGroundCornerType.Round)
            ConstraintLayout(
                modifier = Modifier.fillMaxSize()
            ) {
                Text(
                    text = title,
                    modifier = Modifier.constrainAs(createRef()) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = LightMode.C40
                )

                // The 20.dp top padding keeps the content below the title line; the content sits
                // at the bottom.
                Box(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxSize(),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    content()
                }
            }
        }
    }
}

// Runs each pending UI action once per new action list, then reports it as handled.
@Composable
fun handleUiAction(
    actionList: List<UiAction>,
    onShowSnackbar: (SnackbarState) -> Unit = {},
    onShowSelectMergePhotoFileTypeSheet: (SelectMergePhotoFileTypeState) -> Unit = {},
    onDisableSelectionMode: () -> Unit = {},
    onHandleAction: (UiAction) -> Unit
) {
    // Read here because CompositionLocals can only be read during composition, not inside the
    // effect's coroutine.
    val context = LocalContext.current
    // Keys are compared with equals, so the effect reruns only when the list contents change. A
    // new list cancels the previous run, but the loop never suspends, so a running pass always
    // finishes.
    LaunchedEffect(key1 = actionList) {
        actionList.forEach { event ->
            when (event) {
                is UiAction.ViewFile -> {
                    // A false result means no app could open the URI, so the user gets a toast
                    // instead of a silent no-op.
                    val isFileOpened = Utils.viewFile(context, event.fileUri)
                    if (!isFileOpened) {
                        Toast.makeText(
                            context,
                            R.string.no_third_party_app_to_open,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                is UiAction.InstallApk -> {
                    // APK install goes through the same viewer path; a false result is reported as
                    // an install failure.
                    if (!Utils.viewFile(context, event.fileUri)) {
                        Toast.makeText(
                            context,
                            R.string.error_failed_to_install_apk,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                is UiAction.ShareFile -> {
                    Utils.startActivityForSend(
                        context,
                        event.mimeType,
                        event.fileUri,
                        event.fileName
                    )
                }

                is UiAction.ShareFiles -> {
                    Utils.startActivityForSend(
                        context,
                        event.mimeType,
                        event.fileUriList
                    )
                }

                is UiAction.ShowSnackbar -> onShowSnackbar(event.state)
                is UiAction.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                is UiAction.ShowSelectMergePhotoFileTypeSheet -> onShowSelectMergePhotoFileTypeSheet(event.selectMergePhotoFileTypeState)
                is UiAction.DisableSelectionMode -> onDisableSelectionMode()
            }
            // Runs after every action, including ones whose viewer failed to open, so the caller
            // can drop it and one action is not replayed.
            onHandleAction(event)
        }
    }
}
