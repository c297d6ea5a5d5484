/*
 * Exposes an Android Context as a lazily resolved function: nothing is looked up until invoke,
 * which picks the component's scope when it has one and the root scope otherwise.
 */
package discussions.repository

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the dependency from the component's own scope, or from Koin's root scope.
class ContextProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Context {
    /**
     * Because the lookup runs per call, a Context registered after this provider is built is still
     * found.
     */
    override fun invoke(): Context {
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        // Passing a qualifier lets a named Context definition be chosen instead of the default
        // one.
        return scope.get(Context::class, qualifier, parameters)
    }
}
