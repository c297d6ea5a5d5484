/*
 * Resolves a ChatMembersRepository from Koin each time it is invoked as a function. It uses the
 * component's own scope when the component is a KoinScopeComponent, and otherwise the global root
 * scope. It passes the stored qualifier and parameter supplier to the lookup.
 */
package select.users

import app.chat3.ChatMembersRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@PublishedApi
internal class ChatMembersRepositoryResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ChatMembersRepository {

    /**
     * Keeps no cached instance, so whether each call returns the same object depends on the Koin
     * definition.
     */
    override operator fun invoke(): ChatMembersRepository {
        val scope = if (koinComponent is KoinScopeComponent)
            koinComponent.scope
        else
            koinComponent.getKoin().scopeRegistry.rootScope

        return scope.get(ChatMembersRepository::class, qualifier, parameters)
    }
}
