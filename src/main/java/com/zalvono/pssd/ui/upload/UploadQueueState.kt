package com.zalvono.pssd.ui.upload

sealed class UploadQueueState {
    object NoTasks : UploadQueueState() // No upload tasks
    object Processing : UploadQueueState() // Upload tasks in progress
    object Paused : UploadQueueState() // Upload tasks paused
    /**
     * Sealed as well, so an exhaustive when handles Successful and Failed separately or as
     * Completed.
     */
    sealed class Completed : UploadQueueState() { // Upload tasks completed
        object Successful : Completed() // Upload tasks completed successfully
        object Failed : Completed() // Upload tasks completed, but with some failures
    }
}
