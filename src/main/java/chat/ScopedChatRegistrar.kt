/*
 * Fills a Koin scope declaration: the given factory becomes the scope's one
 * DiscussionDetailsViewModel, which is destroyed when the scope closes.
 */
package chat

import chat.discussion.DiscussionDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.onClose

class ScopedChatRegistrar(
    private val factory: (Scope, ParametersHolder) -> DiscussionDetailsViewModel
) : (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        // ChatScopeCloser's close of the scope ends up here, calling destroy() on the scoped
        // instance.
        scopeDsl.scoped<DiscussionDetailsViewModel>(definition = factory) onClose { it?.destroy() }
    }
}
