/*
 * Splits a list of backup records into consecutive slices of at most 3000 for deletion in stages.
 * currentStage returns the slice at the current offset, and moveToNextStage advances by one slice.
 * For example, with 7000 items the slices hold 3000, 3000 and 1000 items. needsStageDelete is true
 * only while more than 3000 items remain.
 */
package com.zalvono.pssd.ui.backup

import com.zalvono.syphotobackup.item.BackupRecordItem

class ReleaseSpaceHelper(
    private val toBeRemovedUris: List<BackupRecordItem>,
) {
    private var mOffset = 0
    private val totalSize get() = toBeRemovedUris.size
    val remainCount get() = (totalSize - mOffset).coerceAtLeast(0)
    val needsStageDelete get() = remainCount > DELETE_SECTION_SIZE

    fun moveToNextStage(): Int {
        mOffset += DELETE_SECTION_SIZE
        return remainCount
    }

    val currentStage: List<BackupRecordItem> get() {
        if (mOffset >= toBeRemovedUris.size) {
            return emptyList()
        }

        // The end index is clamped to the list size, so the last slice can be shorter than
        // DELETE_SECTION_SIZE.
        val toIndex = (mOffset + DELETE_SECTION_SIZE).coerceAtMost(toBeRemovedUris.size)

        return toBeRemovedUris.subList(mOffset, toIndex)
    }

    companion object {
        private const val DELETE_SECTION_SIZE = 3000
    }
}
