/*
 * Function object that looks up a CustomTagRepository in Koin when called. It prefers the calling
 * component's own scope and falls back to the root scope for components without one.
 */
package select.users

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.repository2.CustomTagRepository

@PublishedApi
internal class CustomTagRepositoryResolver(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> CustomTagRepository {

    /**
     * Resolution happens on every call, so a missing definition fails here rather than at
     * construction.
     */
    override operator fun invoke(): CustomTagRepository {
        val scope = if (koinComponent is KoinScopeComponent)
            koinComponent.scope
        else
            koinComponent.getKoin().scopeRegistry.rootScope

        return scope.get(CustomTagRepository::class, qualifier, parameters)
    }
}
