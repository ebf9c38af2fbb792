/*
 * Wraps a Kotlin function as a LiveData Observer so that two wrappers around the same function
 * compare equal and hash alike.
 */
package com.zalvono.pssd.ui.wizard

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) = function.invoke(value)
    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Equality rests only on the wrapped function, so a fresh wrapper of the same function matches
     * one already registered.
     */
    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter && other.functionDelegate == functionDelegate
    override fun hashCode() = functionDelegate.hashCode()
}
