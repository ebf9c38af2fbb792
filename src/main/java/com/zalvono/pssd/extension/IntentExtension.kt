/*
 * Reads a typed Parcelable extra through the API that matches the SDK level, and sets launch flags
 * on the same Intent, which is returned for chaining.
 */
package com.zalvono.pssd.extension

import android.content.Intent
import android.os.Build
import android.os.Parcelable

inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? =
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            getParcelableExtra(key, T::class.java)
        else -> @Suppress("DEPRECATION") getParcelableExtra<T>(key)
    }

/**
 * Assigns rather than adds flags, so any flags set earlier are replaced.
 */
fun Intent.getSingleTopIntent() = this.apply { this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }

fun Intent.withClearTask() = this.apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
