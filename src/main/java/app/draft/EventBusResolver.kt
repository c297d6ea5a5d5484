package app.draft

import datastore.draft.DraftDataStore
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * A [Function0] implementation responsible for resolving [DraftDataStore] instances from a Koin scope.
 *
 * Retrieval works from both `KoinScopeComponent` and fallback `KoinComponent` scopes.
 *
 * @property component The [KoinComponent] whose scope will be used for resolution.
 * @property qualifier Optional qualifier to identify which [DraftDataStore] instance to retrieve.
 * @property parameters Optional parameter provider used during instantiation.
 */
internal class EventBusResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<DraftDataStore> {

    /**
     * Resolves a [DraftDataStore] from the appropriate scope.
     *
     * Uses the pre-configured [component] to determine whether to use a [KoinScopeComponent]'s
     * scope or fall back to the root scope via the Koin registry.
     *
     * @return The resolved instance of [DraftDataStore].
     */
    override operator fun invoke(): DraftDataStore {
        // A KoinScopeComponent resolves from its own scope, so scoped definitions are visible. Any
        // other component uses the root scope of its Koin instance.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }

        // Resolution throws if the chosen scope has no DraftDataStore definition matching the
        // qualifier.
        return scope.get<DraftDataStore>(qualifier = qualifier, parameters = parameters)
    }
}
