package com.belbero.repository.account

import io.ktor.client.HttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * A resolver that lazily resolves the API client from the appropriate Koin component or scope.
 *
 * @property component The Koin component instance used to resolve dependencies.
 * @property qualifier An optional qualifier to disambiguate between multiple bindings of the same type.
 * @property parameters An optional lambda providing parameters for constructing the service instance.
 */
class LazyApiClientResolver constructor(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> HttpClient {

    /**
     * Resolves and returns the registered instance of type [HttpClient].
     *
     * - If the [component] implements [KoinScopeComponent], its scope is used.
     * - Otherwise, resolution is performed in the root scope.
     */
    override operator fun invoke(): HttpClient {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            // A plain component has no scope of its own, so its Koin root scope is used.
            component.getKoin().scopeRegistry.rootScope
        }
        // Nothing is cached: each invoke resolves the client again. A missing binding makes Koin
        // throw here, at call time, not at construction.
        return scope.get<HttpClient>(qualifier, parameters)
    }

}
