/*
 * Helpers for logging throwables and classifying them, including unwrapping Glide load failures.
 */
package com.zalvono.pssd.extension

import com.bumptech.glide.load.engine.GlideException

import java.io.IOException
import java.net.ProtocolException

fun Throwable.typeAndMessage(): String {
    // For example, an IOException without a message gives "type: IOException message:null".
    return "type: ${this::class.simpleName} message:$message"
}

/**
 * Matches on message text only: the IOException family returns true only when the message contains
 * "unexpected end of stream". A null message gives false.
 */
fun Exception.isBeeDriveEndOfStreamException(): Boolean {
    return when (this) {
        is ProtocolException, is IOException ->
            this.message?.contains("unexpected end of stream") ?: false

        else -> false
    }
}

/**
 * Returns the first root cause of a GlideException, and null for any other throwable, for null, or
 * when there is no root cause.
 */
fun Throwable?.getGlideThrowable(): Throwable? {
    return when (this) {
        is GlideException -> this.rootCauses.firstOrNull()

        else -> null
    }
}
