/*
 * Forwards each upload-task list emission to the view model, first updating the upload menu icon,
 * then checking whether all tasks finished.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.ui.upload.UploadTask

import kotlinx.coroutines.flow.FlowCollector

internal class CollectUploadTasksCollector(
    private val viewModel: HomeMainViewModel,
) : FlowCollector<List<UploadTask>> {
    override suspend fun emit(value: List<UploadTask>) {
        viewModel.updateUploadMenuIcon(value)
        viewModel.checkAllUploadTasksFinished(value)
    }
}
