/*
 * Says where a task failure came from: no cause, a local exception, or a remote code and message,
 * all nullable.
 */
package com.zalvono.pssd.ui.upload

sealed class TaskStatusFailedCause {

    object NoCause : TaskStatusFailedCause()

    data class InLocal(val exception: Exception?) : TaskStatusFailedCause()

    data class FromRemote(
        val errorCode: Int?,
        val errorMessage: String?
    ) : TaskStatusFailedCause()
}
