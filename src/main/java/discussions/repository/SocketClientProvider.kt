/*
 * Defers obtaining the SocketClient until invoke runs, so a holder can be built before the client
 * is needed. Each call selects the component's scope or Koin's root scope.
 */
package discussions.repository

import com.belbero.socket.SocketClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class SocketClientProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SocketClient {
    /**
     * Because resolution happens here, any Koin failure to find a SocketClient surfaces at call
     * time, not at construction.
     */
    override fun invoke(): SocketClient {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // Koin's get throws when no definition matches the type and qualifier, rather than
        // returning null.
        return scope.get(SocketClient::class, qualifier, parameters)
    }
}
