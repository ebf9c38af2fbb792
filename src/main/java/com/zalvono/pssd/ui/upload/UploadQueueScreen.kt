/*
 * Draws the upload queue screen with Jetpack Compose from the state flow of UploadQueueViewModel.
 * UploadQueueScreen shows an empty view when the state is NoTasks and the queue view in every
 * other state. The queue view stacks a top bar, an overall progress row with pause, resume and
 * clear controls, and a lazy list with one row per task. Several composables collect
 * viewModelState on their own, so each one recomposes from the same flow. User actions go back
 * only through view model calls and the onCheckNotificationPermission callback, and a flag in the
 * state can start a one-time notification permission check.
 */
package com.zalvono.pssd.ui.upload

import android.text.TextUtils
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.NotificationPermissionDialog
import com.zalvono.pssd.ui.common.SplitSection
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.createCheckNotificationPermission
import com.zalvono.pssd.ui.files.NotificationPermissionDialogState

@Composable
fun UploadQueueScreen(
    viewModel: UploadQueueViewModel,
    onCheckNotificationPermission: (Boolean) -> Unit = {},
) {
    // collectAsState with no initial value reads the flow's current value, so the first frame
    // already shows the real queue state and every later emission recomposes the screen.
    val viewModelState by viewModel.viewModelState.collectAsState()

    SystemBarsPaddingSurface(color = LightMode.C18) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the NoTasks state shows the empty view; Processing, Paused and every Completed
            // state go to the queue view.
            if (viewModelState.uploadQueueState == UploadQueueState.NoTasks) {
                NoTaskUI(viewModel)
            } else {
                UploadQueueUI(viewModel, onCheckNotificationPermission)
            }
        }
    }
}

@Composable
private fun NoTaskUI(viewModel: UploadQueueViewModel) {
    // The top bar is drawn in both branches, so the back button stays available when the queue is
    // empty.
    UploadQueueTopBar(viewModel)
    // fillMaxSize makes the box take the space under the top bar, so the centered text sits in the
    // middle of that area.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = stringResource(id = R.string.no_tasks),
            color = LightMode.C1,
            style = BeeFont.LF8,
        )
    }
}

@Composable
private fun UploadQueueTopBar(viewModel: UploadQueueViewModel) {
    Row(
        modifier = Modifier.padding(4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Back handling is left to the view model; this composable does not navigate by itself.
        IconButton(
            onClick = {
                viewModel.onBackClick()
            },
        ) {
            // Color.Unspecified turns off tinting, so the drawable keeps its own colors instead of
            // taking the content color.
            Icon(
                tint = Color.Unspecified,
                painter = painterResource(id = R.drawable.img_back),
                contentDescription = stringResource(id = R.string.str_null),
            )
        }
        Text(
            modifier = Modifier.align(Alignment.CenterVertically),
            text = stringResource(id = R.string.upload_queue),
            color = LightMode.C1,
            style = BeeFont.LF3,
        )
    }
}

/**
 * Builds the queue view and wires up the notification permission flow: a remembered dialog state
 * is shared by the check function and the dialog, and the check fires when the view model state
 * asks for it.
 */
@Composable
private fun UploadQueueUI(
    viewModel: UploadQueueViewModel,
    onCheckNotificationPermission: (Boolean) -> Unit,
) {
    val viewModelState by viewModel.viewModelState.collectAsState()
    val taskCount = viewModelState.taskCount
    // remember keeps this one state object across recompositions; the same object goes to
    // createCheckNotificationPermission and to NotificationPermissionDialog, so both work on one
    // dialog state.
    val selectAllOpenDialogState = remember { mutableStateOf(NotificationPermissionDialogState()) }
    val isNotificationDialogDontShowAgainCheckboxChecked = viewModelState.isNotificationDialogDontShowAgainCheckboxChecked
    val checkNotificationPermission = createCheckNotificationPermission(
        selectAllOpenDialogState,
        isNotificationDialogDontShowAgainCheckboxChecked,
        R.string.enable_notification_upload_dialog_desc,
    ) {
    }
    val shouldCheckNotificationPermission = viewModelState.shouldCheckNotificationPermission

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UploadQueueTopBar(viewModel)

        // A non-empty state with a task count of zero shows only the top bar, with no progress row
        // and no list.
        if (taskCount > 0) {
            UploadQueueProgressBlock(viewModel)

            SplitSection()

            UploadQueueColumnBlock(viewModel)
        }
    }

    val uploadDialogDescription = stringResource(id = R.string.permission_request_notification_upload)
    val isNotificationDialogDontShowAgainCheckboxChecked1 = viewModelState.isNotificationDialogDontShowAgainCheckboxChecked

    // The dialog sits outside the Column, so it is not laid out with the bar and list; the
    // checkbox value it reports goes to the caller through onCheckNotificationPermission.
    NotificationPermissionDialog(
        dialogState = selectAllOpenDialogState,
        msg = uploadDialogDescription,
        isDontShowAgainCheckboxChecked = isNotificationDialogDontShowAgainCheckboxChecked1,
        setDoNotShowAgain = { isChecked ->
            onCheckNotificationPermission(isChecked)
        },
    )

    // The effect runs when this branch enters the composition. While the flag stays true,
    // recompositions do not run the check again; the flag must turn false and then true to start a
    // new check.
    if (shouldCheckNotificationPermission) {
        detectToCheckNotificationPermission {
            checkNotificationPermission(emptyList<Any>())
        }
    }
}

// Runs the check once when this enters the composition.
@Composable
private fun detectToCheckNotificationPermission(onCheck: () -> Unit) {
    // The Unit key never changes, so the effect does not restart on recomposition; onDispose is
    // required by the API and has nothing to release here.
    DisposableEffect(Unit) {
        onCheck.invoke()
        onDispose {
        }
    }
}

/**
 * Builds the overall progress row. Each flag below is derived from uploadQueueState alone, so one
 * state value chooses the thumbnail, the title inset, the status line and the buttons.
 */
@Composable
private fun UploadQueueProgressBlock(viewModel: UploadQueueViewModel) {
    val viewModelState by viewModel.viewModelState.collectAsState()
    val taskCount = viewModelState.taskCount
    val uploadedTaskCount = viewModelState.uploadedTaskCount
    val queueProgressPercent = viewModelState.queueProgressPercent
    val lastProcessingTask = viewModelState.lastProcessingTask

    val clearUploadQueueDialogState = remember { mutableStateOf(false) }

    val uploadQueueState = viewModelState.uploadQueueState
    // Only Completed.Successful counts as done; any other Completed subtype gives false here and
    // shows the failure text.
    val isProcessingDone = uploadQueueState is UploadQueueState.Completed.Successful
    val isNoTasks = uploadQueueState is UploadQueueState.NoTasks
    // A thumbnail of the last processed task appears only while the queue is Processing or Paused.
    val isShowThumbnail = (uploadQueueState is UploadQueueState.Processing) || (uploadQueueState is UploadQueueState.Paused)
    // The box is 60dp, the same as the list row thumbnails, so the progress row lines up with the
    // rows below.
    val thumbnailBoxSize = 32.dp + 28.dp
    // In a Completed state no thumbnail is drawn, so a 16dp start padding gives the title an
    // inset; otherwise the thumbnail box provides the spacing.
    val titleStartPadding = if (uploadQueueState is UploadQueueState.Completed) 16.dp else 0.dp
    val isShowPauseButton = uploadQueueState is UploadQueueState.Processing
    // Resume and delete both appear only while Paused, so the queue must be paused before the
    // clear-all button can be reached.
    val isShowResumeButton = uploadQueueState is UploadQueueState.Paused
    val isShowDeleteButton = uploadQueueState is UploadQueueState.Paused
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (isShowThumbnail) {
            // lastProcessingTask is read directly, so the state must hold a task here whenever the
            // queue is Processing or Paused.
            ThumbnailView(
                viewModel,
                displayName = lastProcessingTask.displayName,
                uri = lastProcessingTask.fileUri.toString(),
                modifier = Modifier.size(thumbnailBoxSize),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = titleStartPadding),
        ) {
            if (!isNoTasks) {
                Text(
                    text = stringResource(id = R.string.upload_progress),
                    color = LightMode.C1,
                    textAlign = TextAlign.Center,
                    style = BeeFont.LF6,
                )
            }
            // A Completed state shows result text and no bar; Processing and Paused show the bar;
            // any other state shows only the title.
            if (uploadQueueState is UploadQueueState.Completed) {
                UploadQueueCompletedText(isProcessingDone)
            } else if (uploadQueueState == UploadQueueState.Processing || uploadQueueState == UploadQueueState.Paused) {
                UploadQueueProgressIndicator(queueProgressPercent, uploadedTaskCount, taskCount)
            }
        }
        if (isShowPauseButton) {
            IconButton(
                onClick = {
                    viewModel.pauseUpload()
                },
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.uploadqueue_img_pause),
                    contentDescription = stringResource(id = R.string.str_null),
                )
            }
        }
        if (isShowResumeButton) {
            IconButton(
                onClick = {
                    viewModel.resumeUpload()
                },
            ) {
                Icon(
                    tint = Color.Unspecified,
                    painter = painterResource(id = R.drawable.uploadqueue_img_play),
                    contentDescription = stringResource(id = R.string.str_null),
                )
            }
        }
        // Delete does not cancel tasks right away; it only raises the flag that opens the
        // confirmation dialog.
        if (isShowDeleteButton) {
            IconButton(
                onClick = {
                    clearUploadQueueDialogState.value = true
                },
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.uploadqueue_img_delete),
                    contentDescription = stringResource(id = R.string.str_null),
                )
            }
        }
    }
    // The dialog is composed on every pass but draws nothing until clearUploadQueueDialogState is
    // true.
    ClearUploadQueueDialog(viewModel, clearUploadQueueDialogState)
}

@Composable
fun UploadQueueCompletedText(isSuccessful: Boolean) {
    Text(
        text = if (isSuccessful) {
            stringResource(id = R.string.completed)
        } else {
            stringResource(id = R.string.failed_to_upload_some_files)
        },
        color = if (isSuccessful) {
            LightMode.C1
        } else {
            LightMode.C24
        },
        textAlign = TextAlign.Center,
        style = BeeFont.LF8,
    )
}

@Composable
fun UploadQueueProgressIndicator(queueProgressPercent: Float, uploadedTaskCount: Int, taskCount: Int) {
    Spacer(modifier = Modifier.height(8.dp))
    // LinearProgressIndicator reads progress as a fraction from 0 to 1, so a value of 0.75 fills
    // three quarters of the track whatever the parameter name says.
    LinearProgressIndicator(
        progress = queueProgressPercent,
        color = LightMode.C20,
        trackColor = LightMode.C11.copy(0.5f),
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The count is shown as plain text; for example, 3 uploaded out of 10 tasks gives "3/10".
    Text(
        text = "$uploadedTaskCount/$taskCount",
        color = LightMode.C2,
        style = BeeFont.LF8,
    )
}

/**
 * Builds the per-task list: a section title, then one row per task with a thumbnail, the name, a
 * status line chosen by TaskStatus and a trailing action button.
 */
@Composable
private fun UploadQueueColumnBlock(
    viewModel: UploadQueueViewModel,
) {
    val viewModelState by viewModel.viewModelState.collectAsState()
    val uploadTasks = viewModelState.uploadTasks

    Text(
        modifier = Modifier.padding(start = 16.dp),
        text = stringResource(id = R.string.file_queue_for_uploading),
        color = LightMode.C1,
        style = BeeFont.LF9,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(end = 12.dp, bottom = 12.dp),
    ) {
        // The item count is read when the list is built, and the check inside draws nothing for an
        // index past the current list size.
        items(uploadTasks.size) { index ->
            if (index < uploadTasks.size) {
                // task is read again on each recomposition of the item, so its status text and
                // button follow the latest list contents.
                val task = uploadTasks[index]
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ThumbnailView(
                        viewModel,
                        displayName = task.displayName,
                        uri = task.fileUri.toString(),
                        modifier = Modifier.size(32.dp + 28.dp),
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.CenterVertically),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A platform TextView is used because it can truncate in the middle with
                        // one line, which keeps both the start of the file name and its extension
                        // visible. The factory runs once per view, and update sets the name on
                        // each recomposition, so a reused view shows the current task.
                        AndroidView(
                            factory = { context ->
                                TextView(context).apply {
                                    maxLines = 1
                                    ellipsize = TextUtils.TruncateAt.MIDDLE
                                    setTextColor(ContextCompat.getColor(context, R.color.LC1))
                                    setTextAppearance(R.style.LF6)
                                }
                            },
                            update = { textView ->
                                textView.text = task.displayName
                            },
                        )
                        // A transparent 2dp divider works only as vertical space between the name
                        // and the status line.
                        Divider(
                            thickness = 2.dp,
                            color = Color.Transparent,
                        )
                        // Preparing and Uploading are both Processing subtypes and get different
                        // text; Waiting, Failed and Completed each have their own fixed string and
                        // color.
                        when (task.status) {
                            is TaskStatus.Processing.Preparing -> {
                                Text(
                                    text = stringResource(id = R.string.processing),
                                    color = LightMode.C2,
                                    textAlign = TextAlign.Center,
                                    style = BeeFont.LF8,
                                )
                            }

                            is TaskStatus.Processing.Uploading -> {
                                // The progress text comes from the Uploading status itself,
                                // smart-cast in this branch.
                                val uploadingProgressString = task.status.getUploadingProgressString()
                                Text(
                                    text = uploadingProgressString,
                                    color = LightMode.C2,
                                    textAlign = TextAlign.Center,
                                    style = BeeFont.LF8,
                                )
                            }

                            is TaskStatus.Waiting -> {
                                Text(
                                    text = stringResource(id = R.string.waiting),
                                    color = LightMode.C2,
                                    textAlign = TextAlign.Center,
                                    style = BeeFont.LF8,
                                )
                            }

                            is TaskStatus.Failed -> {
                                // FilePathTooLong gets its own message; every other Failed subtype
                                // shows the generic failure string.
                                Text(
                                    text = stringResource(
                                        id = if (task.status is TaskStatus.Failed.FilePathTooLong) {
                                            R.string.failed_to_upload_with_file_name_too_long
                                        } else {
                                            R.string.failed_to_upload
                                        },
                                    ),
                                    color = LightMode.C24,
                                    textAlign = TextAlign.Center,
                                    style = BeeFont.LF8,
                                )
                            }

                            is TaskStatus.Completed -> {
                                Text(
                                    text = stringResource(id = R.string.completed),
                                    color = LightMode.C23,
                                    textAlign = TextAlign.Center,
                                    style = BeeFont.LF8,
                                )
                            }
                        }
                    }
                    // Every action button calls removeTask with this row's task, and only the icon
                    // changes with the status; Completed rows get no button.
                    when (task.status) {
                        is TaskStatus.Processing -> {
                            IconButton(
                                modifier = Modifier.align(Alignment.CenterVertically),
                                onClick = {
                                    viewModel.removeTask(task)
                                },
                            ) {
                                Icon(
                                    tint = Color.Unspecified,
                                    painter = painterResource(id = R.drawable.uploadqueue_img_pause),
                                    contentDescription = stringResource(id = R.string.str_null),
                                )
                            }
                        }

                        is TaskStatus.Waiting -> {
                            IconButton(
                                modifier = Modifier.align(Alignment.CenterVertically),
                                onClick = {
                                    viewModel.removeTask(task)
                                },
                            ) {
                                Icon(
                                    tint = Color.Unspecified,
                                    painter = painterResource(id = R.drawable.uploadqueue_img_delete),
                                    contentDescription = stringResource(id = R.string.str_null),
                                )
                            }
                        }

                        is TaskStatus.Failed -> {
                            IconButton(
                                modifier = Modifier.align(Alignment.CenterVertically),
                                onClick = {
                                    viewModel.removeTask(task)
                                },
                            ) {
                                Icon(
                                    tint = Color.Unspecified,
                                    painter = painterResource(id = R.drawable.uploadqueue_img_dismiss),
                                    contentDescription = stringResource(id = R.string.str_null),
                                )
                            }
                        }

                        is TaskStatus.Completed -> {
                        }
                    }
                }
                // The 64dp start inset (16dp times 4) begins the separator past the 60dp thumbnail
                // column.
                Divider(
                    modifier = Modifier.padding(start = 16.dp * 4),
                    thickness = 0.5.dp,
                    color = LightMode.C11.copy(0.5f),
                )
            }
        }
    }
}

/**
 * Draws a 32dp image centered in the box passed by the caller. The file-type icon for displayName
 * serves as the fallback, and the repository's isShowThumbnail decides whether Coil loads the uri
 * at all.
 */
@Composable
private fun ThumbnailView(viewModel: UploadQueueViewModel, displayName: String, uri: String, modifier: Modifier) {
    // remember has no key, so the placeholder id is computed for the first displayName seen at
    // this place and kept across recompositions; the error painter below is looked up again on
    // each pass.
    val placeholderImageId = remember {
        mutableStateOf(viewModel.fileHelperRepository.getIconResIdByFileName(displayName))
    }
    val imageLoader = viewModel.thumbnailImageLoader
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The choice depends only on the display name; the uri is not inspected before deciding.
        val isShowThumbnail = viewModel.fileHelperRepository.isShowThumbnail(displayName)
        if (isShowThumbnail) {
            // Coil loads the uri with the view model's shared thumbnailImageLoader, using disk
            // caching and no crossfade. The file-type icon shows while loading and on error, and
            // the image is cropped into a 4dp rounded square.
            Image(
                painter = rememberAsyncImagePainter(
                    imageLoader = imageLoader,
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(uri)
                        .placeholder(placeholderImageId.value)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .crossfade(false)
                        .build(),
                    error = painterResource(id = viewModel.fileHelperRepository.getIconResIdByFileName(displayName)),
                ),
                contentDescription = stringResource(id = R.string.str_null),
                modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Files without a thumbnail show only the file-type icon, with no clipping and no
            // image request.
            Image(
                painter = painterResource(
                    id = viewModel.fileHelperRepository.getIconResIdByFileName(displayName),
                ),
                contentDescription = stringResource(id = R.string.str_null),
                modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.Center),
            )
        }
    }
}

/**
 * Shows a confirmation dialog only while the passed flag is true; the caller owns the flag, and
 * every exit path here resets it to false.
 */
@Composable
private fun ClearUploadQueueDialog(
    viewModel: UploadQueueViewModel,
    clearUploadQueueDialogState: MutableState<Boolean>,
) {
    if (clearUploadQueueDialogState.value) {
        AlertDialog(
            onDismissRequest = {
                clearUploadQueueDialogState.value = false
            },
            confirmButton = {
                Text(
                    modifier = Modifier
                        .padding(16.dp)
                        .clickable {
                            // The flag is cleared before cancelAllTask, so the dialog is gone on
                            // the next recomposition together with the cleared queue.
                            clearUploadQueueDialogState.value = false
                            viewModel.cancelAllTask()
                        },
                    text = stringResource(id = R.string.common_ok),
                    color = LightMode.C20,
                    fontSize = 14.sp,
                    style = BeeFont.LF7,
                )
            },
            dismissButton = {
                Text(
                    modifier = Modifier
                        .padding(16.dp)
                        .clickable {
                            // Cancel and an outside dismiss only close the dialog and leave the
                            // queue as it is.
                            clearUploadQueueDialogState.value = false
                        },
                    text = stringResource(id = R.string.common_cancel),
                    color = LightMode.C20,
                    fontSize = 14.sp,
                    style = BeeFont.LF7,
                )
            },
            title = {
                Text(
                    text = stringResource(id = R.string.clear_all_tasks_dialog_title),
                    color = LightMode.C1,
                    style = BeeFont.LF4,
                )
            },
            text = {
                Text(
                    text = stringResource(id = R.string.clear_all_tasks_dialog_description),
                    color = LightMode.C2,
                    style = BeeFont.LF8,
                )
            },
        )
    }
}

/**
 * The preview builds a real ConfigRepository and view model from the preview context instead of a
 * fixed sample state.
 */
@Preview(showBackground = true)
@Composable
private fun UploadQueueScreenPreview() {
    val context = LocalContext.current
    val configRepository = ConfigRepository(context)
    val uploadQueueViewModel = UploadQueueViewModel(configRepository)
    UploadQueueScreen(uploadQueueViewModel)
}
