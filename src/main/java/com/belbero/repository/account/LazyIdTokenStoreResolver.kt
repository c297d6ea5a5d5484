/*
 * Supplies an IdTokenStore on demand as a plain function value, resolving it from the component's
 * own scope when the component has one, otherwise from the Koin root scope.
 */
package com.belbero.repository.account

import app.store.IdTokenStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class LazyIdTokenStoreResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> IdTokenStore {

    override operator fun invoke(): IdTokenStore {
        // The scope is chosen on every call, not at construction.
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get<IdTokenStore>(qualifier, parameters)
    }

}
