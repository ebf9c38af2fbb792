/*
 * Once every upload task in a list has finished, reports how many succeeded and asks for the file
 * list to be refreshed for the folders they went to.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.upload.TaskStatus
import com.zalvono.pssd.ui.upload.UploadTask

internal fun checkAllUploadTasksFinished(viewModel: HomeMainViewModel, uploadTasks: List<UploadTask>) {
    val completedTasks = uploadTasks.filter { it.status is TaskStatus.Completed }
    val completedCount = completedTasks.size
    val failedCount = uploadTasks.count { it.status is TaskStatus.Failed }
    // Returns while any task is neither Completed nor Failed; an empty list passes here (0 == 0 +
    // 0) and is stopped below.
    if (uploadTasks.size != completedCount + failedCount) return

    // If every task failed, nothing is shown: 3 tasks with 3 failed gives completedCount 0.
    if (completedCount <= 0) return

    viewModel.sendUiAction(
        HomeMainViewModel.UiAction.ShowSnackbar(
            snackbarState = SnackbarState.SimpleMessage(
                key = "uploaded_file",
                message = viewModel.resourceRepository.getString(R.string.snackbar_uploaded_items, completedCount),
            ),
        ),
    )
    // Folder IDs come only from completed tasks and can repeat when several files went to one
    // folder.
    viewModel.sendUiAction(
        HomeMainViewModel.UiAction.CheckToRefreshFileList(
            folderFileIDList = completedTasks.map { it.destinationFolderID },
        ),
    )
}
