/*
 * Koin definition that returns a new ChatEventHandler as the Bridge on each call, ignoring scope
 * and parameters.
 */
package chat

import app.chat2.ChatEventHandler
import bridge.Bridge
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatMembersDefinition : (Scope, ParametersHolder) -> Bridge {
    override fun invoke(scope: Scope, params: ParametersHolder): Bridge {
        return ChatEventHandler()
    }
}
