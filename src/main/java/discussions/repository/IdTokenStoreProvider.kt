/*
 * Holds what is needed to look up IdTokenStore through Koin and performs that lookup only when
 * invoked, choosing the scope from whether the component carries its own.
 */
package discussions.repository

import app.store.IdTokenStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class IdTokenStoreProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> IdTokenStore {
    /**
     * Scope selection happens inside invoke, so the choice follows the component's state at call
     * time.
     */
    override fun invoke(): IdTokenStore {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // Koin's get throws if no IdTokenStore definition matches the qualifier, instead of
        // returning null.
        return scope.get(IdTokenStore::class, qualifier, parameters)
    }
}
