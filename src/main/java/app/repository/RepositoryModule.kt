package app.repository

import app.user.defaults.ProfileRepository
import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.di5.UserRepository
import app.repository2.BootstrapRepository
import app.repository2.CompanyRepository
import app.repository2.CustomTagRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.FolderChat
import com.belbero.model.tag.Tag
import com.belbero.repository.chat.ChatRepository
import garsator.GarsaTorRepository
import melvezo.FolderRepository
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
    // CustomTagRepository keeps group tags and custom tags in two caches under these names.
    single<LongKeyCache<Tag>>(named("groupTagCache")) { createLongKeyCache(Tag::class, 600L, 400L) }
    single<LongKeyCache<Tag>>(named("customTagCache")) { createLongKeyCache(Tag::class, 600L, 400L) }
    single { CustomTagRepository() }
    single { UserRepository() }
    single { ProfileRepository() }
    // FolderRepository reads its folder and folder-chat caches by the classes' simple names.
    single<LongKeyCache<ChatFolder>>(named(ChatFolder::class.simpleName.orEmpty())) {
        createLongKeyCache(ChatFolder::class, 600L, 400L)
    }
    single<LongKeyCache<FolderChat>>(named(FolderChat::class.simpleName.orEmpty())) {
        createLongKeyCache(FolderChat::class, 600L, 400L)
    }
    single { FolderRepository() }
    // The members of a group tag, page by page (SocketHandler and the group tag members list).
    single { GarsaTorRepository() }
}
