/*
 * Supplies a PushRepository on demand as a function value, taking the component's scope when it is
 * scope-aware and the root scope otherwise, with the stored qualifier and parameters.
 */
package com.belbero.repository.account

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import push.repository.PushRepository

class LazyScopeServiceResolver constructor(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> PushRepository {

    /**
     * This class keeps no instance of its own; each invocation calls scope.get again.
     */
    override operator fun invoke(): PushRepository {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get<PushRepository>(qualifier, parameters)
    }

}
