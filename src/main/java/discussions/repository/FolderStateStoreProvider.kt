/*
 * Supplies a FolderStateStore on demand by asking Koin each time invoke runs, using the
 * component's scope when it is scoped and the root scope otherwise.
 */
package discussions.repository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class FolderStateStoreProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FolderStateStore {
    /**
     * As a function type, this provider can be passed wherever a () -> FolderStateStore is
     * expected.
     */
    override fun invoke(): FolderStateStore {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // A null qualifier means the default, unnamed FolderStateStore definition is requested.
        return scope.get(FolderStateStore::class, qualifier, parameters)
    }
}
