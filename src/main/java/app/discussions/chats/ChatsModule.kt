package app.discussions.chats

import app.datastore2.DataStoreRegistry
import app.user.defaults.ProfileRepository
import discussions.repository.FolderStateStore
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The chat list tab: its view model, the store of the folders' opened states and the repository
 * that tells whether the invite banner shows.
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
}
