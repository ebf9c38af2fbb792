/*
 * Blocks the calling thread on WorkManager's future to check whether any work with a tag is
 * enqueued or running. All other states count as idle.
 */
package com.zalvono.pssd.extension

import androidx.work.WorkInfo
import androidx.work.WorkManager

fun WorkManager.hasWorkRunningOrEnqueued(workTag: String): Boolean =
    getWorkInfosByTag(workTag)
        .get()
        .let { workInfoList ->
            if (workInfoList.isEmpty()) {
                false
            } else {
                workInfoList.any { workInfo ->
                    workInfo.state == WorkInfo.State.ENQUEUED || workInfo.state == WorkInfo.State.RUNNING
                }
            }
        }
