/*
 * Wraps a Koin lookup of Context in a no-argument function, so the Context is resolved each time
 * the function is invoked rather than when the object is built.
 */
package com.zalvono.pssd.datasource.repo

import org.koin.core.annotation.KoinInternalApi
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in is required because rootScope on scopeRegistry is Koin internal API.
 */
@OptIn(KoinInternalApi::class)
class PSSDRepositorySpecialInjectDefault(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?
) : () -> Context {

    override fun invoke(): Context {
        // A scoped component resolves from its own scope; any other component falls back to the
        // root scope. If no definition matches, get throws.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(Context::class, qualifier, parameters)
    }
}
