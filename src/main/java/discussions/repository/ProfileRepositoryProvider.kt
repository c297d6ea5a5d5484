/*
 * Resolves ProfileRepository from Koin only at the moment invoke is called, reading from the
 * component's own scope when it has one and from the root scope otherwise.
 */
package discussions.repository

import app.user.defaults.ProfileRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class ProfileRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ProfileRepository {
    /**
     * Scoped definitions are reachable only through the KoinScopeComponent branch, because the
     * root scope does not see them.
     */
    override fun invoke(): ProfileRepository {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // Whether the same ProfileRepository is returned each time depends on its Koin definition
        // kind, and a missing definition makes get throw.
        return scope.get(ProfileRepository::class, qualifier, parameters)
    }
}
