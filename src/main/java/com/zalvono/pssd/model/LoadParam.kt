/*
 * Describes a paging window, where each step returns a copy with an advanced offset.
 */
package com.zalvono.pssd.model

data class LoadParam (val offset: Int = 0, val limit: Int = DEFAULT_LIMIT) {

    val nextLoadParam: LoadParam
        get() {
            // For example, offset 0 with limit 1000 gives offset 1000.
            return copy(offset = offset + limit)
        }

    fun getNewLoadParam(appendedItemCount: Int): LoadParam {
        return copy(offset = offset + appendedItemCount)
    }

    companion object {
        const val DEFAULT_LIMIT = 1000
    }
}
