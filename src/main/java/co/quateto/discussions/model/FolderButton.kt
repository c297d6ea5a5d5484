package co.quateto.discussions.model

import com.belbero.model.folder.ChatFolder

/**
 * The buttons a folder of the chat list ends with: the folder's create actions, the public
 * channels, the settings of personal chats.
 */
sealed class FolderButton {
    /** Opens the sheet with the actions that create a chat or a group in [folder]. */
    data class Actions(val folder: ChatFolder) : FolderButton()

    /** Opens the public channels (open discussions) of the team. */
    object JalreNex : FolderButton()

    /** Opens the settings, from the personal chats folder. */
    object Settings : FolderButton()
}
