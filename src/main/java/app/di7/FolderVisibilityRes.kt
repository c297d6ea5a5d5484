package app.di7

import app.R

/** Icons of a new chat's visibility options (chat.folder.ChatFolderVisibility). */
object PickerFieldKt {
    val folderPrivateIcon: Int = R.drawable.ic_common_lock
    val folderPublicIcon: Int = R.drawable.ic_chat_action_public
}

/** Titles and descriptions of a new chat's visibility options (chat.folder.ChatFolderVisibility). */
object Strings {
    val folderPrivateTitle: Int = R.string.chat_visibility_private
    val folderPrivateDescription: Int = R.string.chat_visibility_private_description
    val folderPublicTitle: Int = R.string.chat_visibility_public
    val folderPublicDescription: Int = R.string.chat_visibility_public_description
}
