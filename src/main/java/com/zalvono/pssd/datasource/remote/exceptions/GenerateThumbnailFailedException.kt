/*
 * Thumbnail generation failure, typed as IllegalStateException so broader catches still match it.
 */
package com.zalvono.pssd.datasource.remote.exceptions

class GenerateThumbnailFailedException(message: String) : IllegalStateException(message)
