/*
 * Makes NetworkConnectivity available as a deferred function value: the constructor stores the
 * lookup inputs and every invoke asks Koin's appropriate scope for the instance.
 */
package discussions.repository

import datapoint.NetworkConnectivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class NetworkConnectivityProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> NetworkConnectivity {
    /**
     * Each call repeats the lookup, so this holds no reference to the resolved
     * NetworkConnectivity.
     */
    override fun invoke(): NetworkConnectivity {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // The qualifier and parameters pass straight through, so a named definition or one built
        // from arguments is resolved exactly as a direct Koin get would resolve it.
        return scope.get(NetworkConnectivity::class, qualifier, parameters)
    }
}
