package folder

import org.koin.dsl.module

/** The folder screen's view model, made for the folder the screen edits (-1 creates one). */
val folderModule = module {
    factory { (folderId: Long) -> FolderViewModel(folderId) }
}
