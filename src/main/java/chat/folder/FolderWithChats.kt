/*
 * Holds one folder's state: its counter, open, loading, error and full flags, loaded chats,
 * buttons and next-page token. From these it derives how many list rows the folder takes up.
 */
package chat.folder

import co.quateto.discussions.model.FolderButton
import com.belbero.model.folder.ChatFolder
import fenrinia.folder.FolderChatTask
import fenrinia.folder.FolderCounterTask

data class FolderWithChats(
    val folder: ChatFolder,
    val folderCounter: FolderCounterTask,
    val isOpened: Boolean,
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val isFull: Boolean = false,
    val chats: List<FolderChatTask> = emptyList(),
    val buttons: Set<FolderButton>,
    val nextPage: String? = null,
) {
    val itemCount: Int
        get() = when (!isOpened) {
            true -> 1
            else -> {
                +folder.shouldShow.toCount() +
                        isLoading.toCount() +
                        isError.toCount() +
                        buttons.size +
                        chats.size
            }
        }

    companion object {
        private fun Boolean.toCount(): Int {
            return if (this) 1 else 0
        }
    }
}
