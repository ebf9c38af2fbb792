/*
 * Outcome of a photo-list load, where success carries models and failure carries only its source.
 */
package com.zalvono.pssd.repository

import com.zalvono.pssd.model.DataSourceType
import com.zalvono.pssd.model.PhotoModel

sealed class GetPhotoListResult(
    open val dataSourceType: DataSourceType
) {
    data class Success(
        override val dataSourceType: DataSourceType,
        val list: List<PhotoModel>
    ) : GetPhotoListResult(dataSourceType)

    /**
     * Failure holds no cause, only where it happened.
     */
    data class Error(
        override val dataSourceType: DataSourceType
    ) : GetPhotoListResult(dataSourceType)
}
