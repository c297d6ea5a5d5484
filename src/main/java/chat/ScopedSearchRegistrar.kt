/*
 * Fills a Koin scope declaration: the given factory becomes the scope's one UserGarsaTorViewModel,
 * which is destroyed when the scope closes.
 */
package chat

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.onClose
import app.chat.tag.UserGarsaTorViewModel

class ScopedSearchRegistrar(
    private val factory: (Scope, ParametersHolder) -> UserGarsaTorViewModel
) : (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        // Repeated lookups in one scope return the same instance until the scope's close calls
        // destroy().
        scopeDsl.scoped<UserGarsaTorViewModel>(definition = factory) onClose { it?.destroy() }
    }
}
