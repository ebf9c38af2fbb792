/*
 * Outcome tally for one download group, keeping the failed files for follow-up.
 */
package com.zalvono.pssd.model

data class DownloadGroupResultEntity(
    val groupID: String,
    val groupCount: Int,
    val successfulCount: Int,
    val failedCount: Int,
    val failedBeeFileList: List<BeeFile>,
    val canceledCount: Int
)
