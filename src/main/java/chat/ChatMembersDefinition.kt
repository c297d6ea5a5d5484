package chat

import app.chat2.ChatEventHandler
import members.ChatMembersSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatMembersDefinition : (Scope, ParametersHolder) -> ChatMembersSource {
    /**
     * Registered as single, so Koin calls this once and keeps the result.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ChatMembersSource {
        return ChatEventHandler()
    }
}
