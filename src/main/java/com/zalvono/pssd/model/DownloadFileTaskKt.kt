/*
 * Helpers that parse a DownloadFileTask from JSON and derive a repeatable UUID from a BeeFile.
 */
package com.zalvono.pssd.model

import com.google.gson.Gson
import java.util.UUID

fun String.toDownloadFileTask(): DownloadFileTask? {
    // Any parse exception is swallowed and returns null instead of propagating.
    return try {
        val gson = Gson()
        gson.fromJson(this, DownloadFileTask::class.java)
    } catch (_: Exception) {
        null
    }
}

fun BeeFile.getTaskID(): UUID {
    // nameUUIDFromBytes is deterministic, so equal primeKey strings always produce the same task
    // ID.
    return UUID.nameUUIDFromBytes(this.primeKey.toByteArray())
}
