/*
 * Koin definitions: a MessageViewModel made for each request from the chat scope, and
 * DeeplinkRouter as the "important" navigator singleton.
 */
package app.viewmodel

import app.messenger.component.findChatScope
import app.navigation.DeeplinkNavigator
import important.screen.MessageViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val viewModelModule = module {
    // If findChatScope returns null for chatId, the !! throws.
    factory { (chatId: String) -> MessageViewModel(findChatScope(chatId)!!.get()) }
    single<DeeplinkNavigator>(named("important")) { DeeplinkRouter() }
}
