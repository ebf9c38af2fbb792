/*
 * Models an upload task's state as a closed set of cases, each fixing a priority: Processing 1,
 * Waiting 2, Failed 3, Completed 4. Uploading holds byte progress, and every Failed case carries a
 * TaskStatusFailedCause.
 */
package com.zalvono.pssd.ui.upload

import com.zalvono.pssd.util.Utils

sealed class TaskStatus(
    val priority: Int
) {

    object Waiting : TaskStatus(2)

    sealed class Processing : TaskStatus(1) {

        object Preparing : Processing()

        data class Uploading(
            val bytesDone: Long,
            val contentLength: Long,
            val done: Boolean
        ) : Processing() {

            /**
             * Joins the formatted done and total sizes with a "  / " separator.
             */
            fun getUploadingProgressString(): String = Utils.getFileSizeStringByBytes(bytesDone) +
                "  / " + Utils.getFileSizeStringByBytes(contentLength)
        }
    }

    object Completed : TaskStatus(4)

    sealed class Failed(val cause: TaskStatusFailedCause) : TaskStatus(3) {
        /**
         * Being an object, this holds one shared IllegalStateException created once.
         */
        object LocalSpaceFull : Failed(TaskStatusFailedCause.InLocal(IllegalStateException("local space full")))

        object NoReason : Failed(TaskStatusFailedCause.NoCause)

        object NoNetworkCapability : Failed(TaskStatusFailedCause.NoCause)

        /**
         * Unlike the fixed-cause objects above, these take their cause from the caller.
         */
        data class FilePathTooLong(private val c: TaskStatusFailedCause) : Failed(c)

        data class UndefinedReason(private val c: TaskStatusFailedCause) : Failed(c)
    }
}
