package app.repository

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.di5.UserRepository
import app.repository2.BootstrapRepository
import app.repository2.CompanyRepository
// import app.repository2.CustomTagRepository  // not in the build yet
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatPermissions
import com.belbero.repository.chat.ChatRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The repositories between the API and the screens, with the chat caches that ChatRepository reads
 * by name (the class's simple name, and "ChatMemberships" for the per-chat member lists). The
 * repositories whose files are not in the build yet stay commented out until they are.
 */
val repositoryModule = module {
    single<LongKeyCache<Chat>>(named(Chat::class.simpleName ?: "")) {
        createLongKeyCache(Chat::class, 600L, 400L)
    }
    single<LongKeyCache<ChatPermissions>>(named(ChatPermissions::class.simpleName ?: "")) {
        createLongKeyCache(ChatPermissions::class, 600L, 400L)
    }
    single<LongKeyCache<List<ChatMembership>>>(named("ChatMemberships")) {
        @Suppress("UNCHECKED_CAST")
        createLongKeyCache(List::class, 600L, 400L) as LongKeyCache<List<ChatMembership>>
    }
    single { ChatRepository() }
    single { MessageRepository() }
    single { PinnedRepository() }
    single { BootstrapRepository() }
    single { CompanyRepository() }
    // single { CustomTagRepository() }  // not in the build yet
    single { UserRepository() }
}
