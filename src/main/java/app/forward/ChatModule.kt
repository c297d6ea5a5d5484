package app.forward

import app.chat3.ForwardRepository
import app.forward2.ForwardViewModel
import app.messenger.component.findChatScope
import app.messenger.component.provideAttachmentComponent
import app.navigation.DeeplinkNavigator
import com.belbero.model.chat.ChatParameters
import org.koin.core.qualifier.named
import org.koin.dsl.module

val chatModule = module {
    // Parameters are positional: callers must pass the message id first, then the chat scope id
    // resolved here.
    factory { (messageId: Long, chatScopeId: String) ->
        val chatScope = findChatScope(chatScopeId)!!

        ForwardViewModel(
            messageId = messageId,
            suggestionsComponent = chatScope.provideAttachmentComponent(ChatParameters.PlainChat(-1))
        )
    }
    single { ForwardRepository() }
    // The "forward" qualifier keeps this apart from other DeeplinkNavigator bindings.
    single<DeeplinkNavigator>(named("forward")) { DeeplinkRouter() }
}
