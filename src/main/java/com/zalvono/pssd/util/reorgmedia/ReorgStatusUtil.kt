/*
 * Classifies a status string by exact, case-sensitive match; other strings are neither in progress
 * nor finished.
 */
package com.zalvono.pssd.util.reorgmedia

object ReorgStatusUtil {

    private const val IN_PROGRESS = "in_progress"
    private const val FINISHED = "finished"

    fun isInProgress(status: String): Boolean = status == IN_PROGRESS

    fun isFinished(status: String): Boolean = status == FINISHED
}
