/*
 * Wraps a Koin lookup of ChatRepository in a no-argument function, so a holder can pass the
 * provider around and fetch the repository only when invoke runs.
 */
package discussions.repository

import com.belbero.repository.chat.ChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class ChatRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ChatRepository {
    /**
     * The scope is chosen on every call, not at construction, so each invocation reflects the
     * component's scope at that moment.
     */
    override fun invoke(): ChatRepository {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // A null qualifier selects the unqualified definition, and the parameters lambda goes to
        // Koin without being called here.
        return scope.get(ChatRepository::class, qualifier, parameters)
    }
}
