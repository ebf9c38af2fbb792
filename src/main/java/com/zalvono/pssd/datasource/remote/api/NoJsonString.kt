package com.zalvono.pssd.datasource.remote.api

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Indicates that the string parameter should not be JSON-converted.
 *
 * For example, if api expects "file_id=xxxx",
 * putting @NoJsonString on file_id, returns file_id as "xxxx" (not as "\"xxxx\"").
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoJsonString
