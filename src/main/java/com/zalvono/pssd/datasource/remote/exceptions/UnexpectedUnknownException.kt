/*
 * Unchecked catch-all error with a fixed message, no cause and no details.
 */
package com.zalvono.pssd.datasource.remote.exceptions

class UnexpectedUnknownException() : RuntimeException("An unexpected unknown exception")
