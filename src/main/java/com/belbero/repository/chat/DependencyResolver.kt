/*
 * Supplies a LongKeyCache on demand: each call looks it up in Koin by qualifier, using the
 * component's own scope for a KoinScopeComponent and the root scope otherwise.
 */
package com.belbero.repository.chat

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.cache2.LongKeyCache

internal class DependencyResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier,
    private val parameters: () -> ParametersHolder,
) : () -> LongKeyCache<*> {
    /**
     * No instance is kept here, so every call resolves again; the parameters lambda is passed on
     * to Koin without being invoked here.
     */
    override fun invoke(): LongKeyCache<*> =
        when (koinComponent) {
            is KoinScopeComponent -> koinComponent.scope.get<LongKeyCache<*>>(qualifier, parameters)
            else -> koinComponent.getKoin().scopeRegistry.rootScope.get<LongKeyCache<*>>(qualifier, parameters)
        }
}
