/*
 * Resolves a UserRepository from Koin whenever invoked. The lookup uses the caller's own scope for
 * scoped components and the root scope for all others, forwarding the qualifier and parameter
 * supplier.
 */
package select.users

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.di5.UserRepository

@PublishedApi
internal class UserRepositoryResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> UserRepository {

    /**
     * The scope is chosen again on every call rather than once at construction.
     */
    override operator fun invoke(): UserRepository {
        val scope = if (koinComponent is KoinScopeComponent)
            koinComponent.scope
        else
            koinComponent.getKoin().scopeRegistry.rootScope

        return scope.get(UserRepository::class, qualifier, parameters)
    }
}
