/*
 * Supplies a byte-array cache keyed by strings, looked up through Koin each time the resolver is
 * called.
 */
package files.repository

import app.cache2.StringKeyCache
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the cache from the component's own scope, or from the root scope otherwise.
internal class DependencyResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StringKeyCache<ByteArray> {
    override fun invoke(): StringKeyCache<ByteArray> {
        val koinScope = if (koinComponent is KoinScopeComponent) {
            koinComponent.scope
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope
        }
        // Lookup happens on every call, so the scope in effect at that moment decides the
        // instance; qualifier and parameters pass through unchanged.
        return koinScope.get(StringKeyCache::class, qualifier, parameters)
    }
}
