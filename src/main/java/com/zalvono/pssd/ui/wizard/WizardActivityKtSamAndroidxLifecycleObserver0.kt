/*
 * Adapts a one-argument Kotlin function to a lifecycle Observer, so equality, hashing and each
 * change notification all go through that wrapped function.
 */
package com.zalvono.pssd.ui.wizard

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/* synthetic class */
private class WizardActivityKtSamAndroidxLifecycleObserver0(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
	/**
	 * Two adapters wrapping the same function compare equal.
	 */
	override fun equals(other : Any?) : Boolean {
		return other is FunctionAdapter && other is Observer<*> && (this as FunctionAdapter).getFunctionDelegate() == (other as FunctionAdapter).getFunctionDelegate()
	}

	override fun getFunctionDelegate() : Function<*> {
		return function as Function<*>
	}

	/**
	 * Matches equals by hashing the wrapped function.
	 */
	override fun hashCode() : Int {
		return (this as FunctionAdapter).getFunctionDelegate().hashCode()
	}

	/**
	 * Forwards each changed value unchanged.
	 */
	override fun onChanged(t : Any?) : Unit {
		function.invoke(t)
	}
}
