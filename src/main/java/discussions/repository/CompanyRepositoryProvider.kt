/*
 * Presents CompanyRepository resolution as a plain function value: construction only stores the
 * component, qualifier and parameters, and the Koin lookup happens each time invoke is called.
 */
package discussions.repository

import app.repository2.CompanyRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class CompanyRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> CompanyRepository {
    /**
     * Whether repeated calls return one shared instance or new ones depends on how the definition
     * is declared in Koin, not on this class.
     */
    override fun invoke(): CompanyRepository {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // Koin's get throws when no matching definition exists, rather than returning null.
        return scope.get(CompanyRepository::class, qualifier, parameters)
    }
}
