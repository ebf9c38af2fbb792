/*
 * Unchecked error keeping the HTTP status code, which is also written into its message.
 */
package com.zalvono.pssd.datasource.remote.exceptions

class HttpErrorException(val statusCode: Int) : RuntimeException("Http error with status code : $statusCode")
