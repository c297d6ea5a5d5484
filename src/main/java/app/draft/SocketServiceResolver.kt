package app.draft

import com.belbero.socket.SocketClient
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * A [Function0] implementation responsible for resolving [SocketClient] instances from a Koin scope.
 *
 * Retrieval works from both `KoinScopeComponent` and fallback `KoinComponent` scopes.
 *
 * @property component The [KoinComponent] whose scope will be used for resolution.
 * @property qualifier Optional qualifier to identify which [SocketClient] instance to retrieve.
 * @property parameters Optional parameter provider used during instantiation.
 */
internal class SocketServiceResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<SocketClient> {

    /**
     * Resolves a [SocketClient] from the appropriate scope.
     *
     * Uses the pre-configured [component] to determine whether to use a [KoinScopeComponent]'s
     * scope or fall back to the root scope via the Koin registry.
     *
     * @return The resolved instance of [SocketClient].
     */
    override operator fun invoke(): SocketClient {
        // A KoinScopeComponent uses its own scope, so scoped definitions are found. Any other
        // component resolves from the root scope of its Koin instance.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }

        // Resolution throws if no SocketClient definition matches the qualifier in that scope.
        // Null parameters pass no arguments.
        return scope.get<SocketClient>(qualifier = qualifier, parameters = parameters)
    }
}
