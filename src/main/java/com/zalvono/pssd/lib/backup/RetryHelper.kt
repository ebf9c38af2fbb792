/*
 * Counts retries for one upload at a time and caps them by file size. It restarts the count when
 * the upload URI changes.
 */
package com.zalvono.pssd.lib.backup

class RetryHelper {

    companion object {
        /**
         * The comparison is strict, so a file of exactly 1 GiB uses the normal limit of 13.
         */
        const val BIG_FILE_SIZE_THRESHOLD: Long = (1024L * 1024 * 1024)
        const val END_OF_STREAM_COUNT_INIT: Int = 0
        const val END_OF_STREAM_COUNT_LIMIT: Int = 13
        const val END_OF_STREAM_COUNT_BIG_FILE_LIMIT: Int = 3
    }

    private var uploadFileUri: String? = null
    private var _count: Int = END_OF_STREAM_COUNT_INIT
    val count: Int
        get() = _count

    /**
     * The decision uses the count from before this call. A file of 1 GiB or less gets 13 true
     * results and then false, and a larger file gets 3. The count keeps rising after the limit is
     * reached until the URI changes or resetCount is called.
     */
    fun shouldRetry(uploadFileUri: String, uploadFileSize: Long): Boolean {

        // The first URI is only recorded here, so the first call never resets the count.
        if (this.uploadFileUri == null) {
            this.uploadFileUri = uploadFileUri
        }

        if (this.uploadFileUri != uploadFileUri) {
            resetCount()
            this.uploadFileUri = uploadFileUri
        }

        val shouldRetry = when (getResultAction(uploadFileSize)) {
            RetryResultAction.Retry -> true
            RetryResultAction.Cancel -> false
        }
        // The count is incremented after the decision and also when the result is Cancel.
        ++_count

        return shouldRetry
    }

    private fun getResultAction(uploadFileSize: Long): RetryResultAction {
        return if (_count < getRetryLimit(uploadFileSize)) {
            RetryResultAction.Retry
        } else {
            RetryResultAction.Cancel
        }
    }

    fun resetCount() {
        _count = END_OF_STREAM_COUNT_INIT
    }

    private fun getRetryLimit(uploadFileSize: Long): Int {
        return if (uploadFileSize > BIG_FILE_SIZE_THRESHOLD) {
            END_OF_STREAM_COUNT_BIG_FILE_LIMIT
        } else {
            END_OF_STREAM_COUNT_LIMIT
        }
    }
}
