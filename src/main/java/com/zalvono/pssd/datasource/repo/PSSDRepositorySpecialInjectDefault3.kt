/*
 * Provides a no-argument function that looks up ConfigRepository through Koin each time it is
 * invoked, passing along the stored qualifier and parameters.
 */
package com.zalvono.pssd.datasource.repo

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The annotation allows access to scopeRegistry, which Koin marks as internal.
 */
@OptIn(KoinInternalApi::class)
class PSSDRepositorySpecialInjectDefault3(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?
) : () -> ConfigRepository {

    override fun invoke(): ConfigRepository {
        // Scoped components resolve from their own scope; any other component resolves from the
        // root scope. A missing binding makes get throw.
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(ConfigRepository::class, qualifier, parameters)
    }
}
