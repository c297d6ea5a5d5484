package app.draft

import io.ktor.client.HttpClient
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * A [Function0] variant responsible for resolving [HttpClient] instances
 * from a Koin scope, using the caller ([component]), an optional [qualifier]
 * and optional [parameters].
 *
 * @property component The caller component used to resolve the relevant Koin scope.
 * @property qualifier Optional [Qualifier] that allows resolving multiple definitions of [HttpClient].
 * @property parameters Optional parameter provider used during instantiation.
 */
internal class ClientResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<HttpClient> {

    /**
     * Invokes the resolver and resolves an [HttpClient] from the scope of the
     * associated [component].
     *
     * Supports both [KoinScopeComponent] and regular [KoinComponent] by
     * resolving from their scope or fallback root scope.
     *
     * @return The resolved instance of [HttpClient].
     */
    override operator fun invoke(): HttpClient {
        // A KoinScopeComponent resolves from its own scope, so definitions scoped to it are
        // visible. Any other component falls back to the root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }

        // Koin throws if this scope has no HttpClient definition matching the qualifier. A null
        // qualifier selects the default definition.
        return scope.get<HttpClient>(qualifier = qualifier, parameters = parameters)
    }
}
