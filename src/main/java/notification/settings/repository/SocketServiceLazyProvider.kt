/*
 * Resolves the socket client from Koin on each call, deferring the lookup until invoked.
 */
package notification.settings.repository

import com.belbero.socket.SocketClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SocketServiceLazyProvider(
    private val type: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SocketClient {
    /**
     * Scoped components use their own scope; any other component uses its Koin root scope.
     */
    override fun invoke(): SocketClient = when (val component = type) {
        is KoinScopeComponent -> component.scope.get(qualifier, parameters)
        else -> component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
