/*
 * Calling this object fetches an IdTokenStore from Koin. The lookup uses the component's scope if
 * it has one, or the root scope otherwise, with the optional qualifier and parameters.
 */
package select.users

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.store.IdTokenStore

@PublishedApi
internal class IdTokenStoreResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> IdTokenStore {

    /**
     * Nothing is stored between calls; each invocation asks the scope again.
     */
    override operator fun invoke(): IdTokenStore {
        val scope = if (koinComponent is KoinScopeComponent)
            koinComponent.scope
        else
            koinComponent.getKoin().scopeRegistry.rootScope

        return scope.get(IdTokenStore::class, qualifier, parameters)
    }
}
