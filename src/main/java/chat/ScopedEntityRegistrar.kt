/*
 * Fills a Koin scope declaration: the given factory becomes the scope's one
 * SearchMessageViewModel, which is destroyed when the scope closes.
 */
package chat

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.onClose
import app.chat.search.SearchMessageViewModel

class ScopedEntityRegistrar(
    private val factory: (Scope, ParametersHolder) -> SearchMessageViewModel
) : (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        // Repeated lookups in one scope return the same instance until the scope's close calls
        // destroy().
        scopeDsl.scoped<SearchMessageViewModel>(definition = factory) onClose { it?.destroy() }
    }
}
