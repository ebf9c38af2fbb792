/*
 * Outcome of checking a downloaded body: image data on success, otherwise the API error.
 */
package com.zalvono.pssd.datasource.glide

import com.zalvono.pssd.datasource.remote.base.WebApiError
import java.io.InputStream

internal data class CheckErrorResponseResult(
    val isSuccessful: Boolean,
    val stream: InputStream?,
    val error: WebApiError?
)
