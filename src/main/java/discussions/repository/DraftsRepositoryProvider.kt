/*
 * Turns the Koin lookup of DraftsRepository into a callable object, deferring resolution until
 * invoke and choosing the scope from the kind of component that was supplied.
 */
package discussions.repository

import app.draft.DraftsRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class DraftsRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DraftsRepository {
    /**
     * A KoinScopeComponent resolves from its own scope, which can hold scoped definitions the root
     * scope lacks. Any other component falls back to root.
     */
    override fun invoke(): DraftsRepository {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // When no definition matches, Koin's get throws instead of returning null.
        return scope.get(DraftsRepository::class, qualifier, parameters)
    }
}
