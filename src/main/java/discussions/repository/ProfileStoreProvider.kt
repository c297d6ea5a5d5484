/*
 * Offers ProfileStore as a function that performs the Koin lookup on demand, choosing between the
 * component's scope and the root scope each time it runs.
 */
package discussions.repository

import app.store.ProfileStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class ProfileStoreProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ProfileStore {
    /**
     * Calling the provider twice performs two lookups, since no resolved instance is stored
     * between calls.
     */
    override fun invoke(): ProfileStore {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // The parameters lambda is forwarded to Koin uncalled, and a null qualifier targets the
        // unnamed ProfileStore definition.
        return scope.get(ProfileStore::class, qualifier, parameters)
    }
}
