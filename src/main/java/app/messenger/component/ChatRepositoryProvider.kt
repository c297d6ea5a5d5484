/*
 * Resolves a ChatRepository through Koin on each invocation. It picks the component's own scope if
 * it is a scope component, else the root scope, and passes the optional qualifier and parameters
 * through.
 */
package app.messenger.component

import com.belbero.repository.chat.ChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Получает [ChatRepository] из области Koin компонента. */
class ChatRepositoryProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Falling back to the root scope lets plain components resolve definitions registered
        // globally.
        val scope = if (koinComponent is KoinScopeComponent) koinComponent.scope
        else koinComponent.getKoin().scopeRegistry.rootScope
        // Koin's get throws if no matching definition exists; null qualifier and parameters mean
        // an unqualified, parameterless lookup.
        return scope.get<ChatRepository>(qualifier, parameters)
    }
}
