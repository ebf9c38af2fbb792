/*
 * True only for two fixed error codes; null gives false.
 */
package com.zalvono.pssd.datasource.remote.base

internal fun Int?.isErrorCodeDueToUnpaired(): Boolean = this == 118 || this == 1031
