/*
 * Provides a no-argument function that resolves a CacheFileManager from Koin on every call,
 * forwarding the stored qualifier and parameter supplier unchanged.
 */
package com.zalvono.pssd.datasource.repo

import org.koin.core.annotation.KoinInternalApi
import com.zalvono.pssd.util.CacheFileManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Opting in to KoinInternalApi is needed to reach the root scope through scopeRegistry.
 */
@OptIn(KoinInternalApi::class)
class PSSDRepositorySpecialInjectDefault2(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?
) : () -> CacheFileManager {

    override fun invoke(): CacheFileManager {
        // A KoinScopeComponent supplies its own scope, while other components use the global root
        // scope. Resolution happens at invoke time, so a missing definition fails only then.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(CacheFileManager::class, qualifier, parameters)
    }
}
