package app.draft

import app.store.IdTokenStore
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * A [Function0] implementation responsible for resolving [IdTokenStore] instances from a Koin scope.
 *
 * Retrieval works from both `KoinScopeComponent` and fallback `KoinComponent` scopes.
 *
 * @property component The [KoinComponent] whose scope will be used for resolution.
 * @property qualifier Optional qualifier to identify which [IdTokenStore] instance to retrieve.
 * @property parameters Optional parameter provider used during instantiation.
 */
internal class IdTokenStoreResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<IdTokenStore> {

    /**
     * Resolves an [IdTokenStore] from the appropriate scope.
     *
     * Uses the pre-configured [component] to determine whether to use a [KoinScopeComponent]'s
     * scope or fall back to the root scope via the Koin registry.
     *
     * @return The resolved instance of [IdTokenStore].
     */
    override operator fun invoke(): IdTokenStore {
        // A KoinScopeComponent uses its own scope, so scoped definitions are found. A plain
        // KoinComponent falls back to the root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }

        // Koin throws if no IdTokenStore definition matches this qualifier in the chosen scope.
        // Null parameters pass no arguments.
        return scope.get<IdTokenStore>(qualifier = qualifier, parameters = parameters)
    }
}
