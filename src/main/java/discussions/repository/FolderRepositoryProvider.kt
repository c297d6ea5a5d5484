/*
 * Defers fetching FolderRepository from Koin until the provider is invoked. Each call picks either
 * the component's own scope or the application root scope, then asks it for the type.
 */
package discussions.repository

import melvezo.FolderRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class FolderRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FolderRepository {
    /**
     * Nothing is cached between calls, so each invocation performs a fresh scope lookup.
     */
    override fun invoke(): FolderRepository {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // A supplied parameters lambda is handed to Koin unevaluated, so the definition receives
        // freshly built parameters whenever it needs them.
        return scope.get(FolderRepository::class, qualifier, parameters)
    }
}
