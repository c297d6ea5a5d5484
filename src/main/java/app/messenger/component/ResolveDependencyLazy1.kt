/*
 * Resolves an IdTokenStore from Koin on each invoke with the stored qualifier and parameters; as a
 * () -> IdTokenStore, it can serve as a lazy initializer.
 */
package app.messenger.component

import app.store.IdTokenStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResolveDependencyLazy1(
    private val scopeOwner: KoinComponent,
    private val qualifier: Qualifier?,
    private val params: ParametersDefinition?
) : () -> IdTokenStore {
    override fun invoke(): IdTokenStore {
        // Scoped components resolve from their own scope, others from the root scope
        val scope = if (this.scopeOwner is KoinScopeComponent) {
            this.scopeOwner.scope
        } else {
            this.scopeOwner.getKoin().scopeRegistry.rootScope
        }
        // Koin's get throws when no matching definition exists instead of returning null.
        return scope.get<IdTokenStore>(this.qualifier, this.params)
    }
}
