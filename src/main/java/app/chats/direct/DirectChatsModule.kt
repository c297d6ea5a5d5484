package app.chats.direct

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Definitions module for the direct chats screen.
 */
internal val directChatsModule = module {

    // The name qualifier tells this navigator apart from other DeeplinkNavigator bindings.
    single<DeeplinkNavigator>(named("direct_chats")) { DirectChatsDeeplinkHandler }
}
