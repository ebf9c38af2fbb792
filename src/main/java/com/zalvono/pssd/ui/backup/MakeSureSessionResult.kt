/*
 * Result holding either a success singleton or an error with a nullable WebApiError.
 */
package com.zalvono.pssd.ui.backup

import com.zalvono.pssd.datasource.remote.base.WebApiError

sealed class MakeSureSessionResult {
    object Success : MakeSureSessionResult()
    data class Error(val error: WebApiError?) : MakeSureSessionResult()
}
