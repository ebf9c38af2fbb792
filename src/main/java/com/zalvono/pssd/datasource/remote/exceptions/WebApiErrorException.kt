/*
 * Unchecked web API failure keeping the error code, which alone enters the message, plus a
 * nullable WebApiError.
 */
package com.zalvono.pssd.datasource.remote.exceptions

import com.zalvono.pssd.datasource.remote.base.WebApiError

class WebApiErrorException(val errorCode: Int, val webApiError: WebApiError?) : RuntimeException("WebApi fail with error code : $errorCode")
