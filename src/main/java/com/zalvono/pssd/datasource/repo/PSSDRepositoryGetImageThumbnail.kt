/*
 * Fetches an image thumbnail as a cold Flow that emits one InputStream, or null. The Retrofit call
 * runs blocking through execute inside the flow, so the network wait happens on the collector's
 * context.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.util.thumbnail.ThumbnailUtil
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun PSSDRepository.getImageThumbnailStream(
        fileId: String, size: ThumbnailUtil.GetThumbSize, service: BeeDriveService
): Flow<InputStream?> = flow {
    val call = service.getImageUrl(accessToken = accessToken, dsId = dsId, path = "id:$fileId", size = size.apiArg)
    val stream = try {
        call.execute().run {
            // A non-2xx status gives null rather than an error body.
            if (isSuccessful) {
                // Only a non-JSON body is taken as image data.
                if (headers().firstOrNull { it.first.equals("content-type", ignoreCase = true) }?.second != "application/json") {
                    body()?.byteStream()
                } else {
                    null
                }
            } else {
                null
            }
        }
    } catch (e: Exception) {
        // Any exception from the call is swallowed and reported as null, the same as an HTTP
        // failure, so collectors cannot tell the two apart.
        null
    }
    // The collector receives an open body stream and is left to close it.
    emit(stream)
}
