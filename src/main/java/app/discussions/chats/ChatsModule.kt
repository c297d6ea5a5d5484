package app.discussions.chats

import app.datastore2.DataStoreRegistry
import app.jalrenex.JalreNexViewModel
import app.user.defaults.ProfileRepository
import create.chat.CreateChatViewModel
import discussions.repository.FolderStateStore
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The chat list tab: its view model, the store of the folders' opened states and the repository
 * that tells whether the invite banner shows; the view models of the public channels and of a new
 * chat, which the tab opens.
 */
val chatsModule: Module = module {
    single<FolderStateStore> {
        // Going through the registry keeps one shared instance under this key.
        get<DataStoreRegistry>().getOrCreate(key = "folder_state", block = { context, scope, json ->
            FolderStateStore(context, json, scope)
        })
    }
    single { ProfileRepository() }
    factory { ChatsViewModel() }
    factory { JalreNexViewModel() }
    factory { (isChannel: Boolean, folderId: Long?) -> CreateChatViewModel(isChannel, folderId) }
}
