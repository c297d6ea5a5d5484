/*
 * Resolves a BootstrapRepository from Koin on each invoke with the stored qualifier and
 * parameters; as a () -> BootstrapRepository, it can serve as a lazy initializer.
 */
package app.messenger.component

import app.repository2.BootstrapRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResolveDependencyLazy4(
    private val scopeOwner: KoinComponent,
    private val qualifier: Qualifier?,
    private val params: ParametersDefinition?
) : () -> BootstrapRepository {
    override fun invoke(): BootstrapRepository {
        // Scoped components resolve from their own scope, others from the root scope
        val scope = if (this.scopeOwner is KoinScopeComponent) {
            this.scopeOwner.scope
        } else {
            this.scopeOwner.getKoin().scopeRegistry.rootScope
        }
        // Koin's get throws when no matching definition exists instead of returning null.
        return scope.get<BootstrapRepository>(this.qualifier, this.params)
    }
}
