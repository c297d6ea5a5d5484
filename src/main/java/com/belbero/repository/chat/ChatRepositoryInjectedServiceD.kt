/*
 * Works as a zero-argument factory that runs a Koin lookup for the HttpClient each time it is
 * invoked; the client is not kept here.
 */
package com.belbero.repository.chat

import io.ktor.client.HttpClient
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves the [HttpClient] from the component's own scope, or from the root scope otherwise. */
class ChatRepositoryInjectedServiceD(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Lambda<Any?>(0), () -> Any? {

    override fun invoke(): Any? {
        val a = component
        val q = qualifier
        val p = parameters
        // The qualifier and parameters pass through unchanged, so a null qualifier asks Koin for
        // the unqualified definition, and the resolved client comes back typed only as Any?.
        return (if (a is KoinScopeComponent) a.scope else a.getKoin().scopeRegistry.rootScope).get<Any?>(HttpClient::class, q, p)
    }
}
