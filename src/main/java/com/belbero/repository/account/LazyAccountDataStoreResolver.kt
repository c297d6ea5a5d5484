package com.belbero.repository.account

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * A resolver that lazily resolves the API service instance from the appropriate Koin component or scope.
 *
 * @property component The Koin component instance used to resolve dependencies.
 * @property qualifier An optional qualifier to disambiguate between multiple bindings of the same type.
 * @property parameters An optional lambda providing parameters for constructing the service instance.
 */
class LazyAccountDataStoreResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AccountDataStore {

    /**
     * Resolves and returns the registered instance of type [AccountDataStore].
     *
     * - If the [component] implements [KoinScopeComponent], its scope is used.
     * - Otherwise, resolution is performed in the root scope.
     */
    override operator fun invoke(): AccountDataStore {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        // Nothing is cached: every invoke resolves again, so the store comes from the binding
        // present at call time, and a missing binding throws here.
        return scope.get<AccountDataStore>(qualifier, parameters)
    }

}
