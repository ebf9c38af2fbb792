/*
 * Wraps a plain lambda as a LiveData Observer of any value.
 */
package com.zalvono.pssd.ui.homemain

import androidx.lifecycle.Observer

internal fun homeMainObserver(handler: (Any?) -> Unit): Observer<Any?> =
    Observer { message -> handler(message) }
