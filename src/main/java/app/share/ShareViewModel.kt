/*
 * Resolves a chat picked for sharing to a chat id, creating a dialog when needed, and builds a
 * deeplink that carries the shared text and files. shareWithContent calls share first, and a null
 * id yields no deeplink.
 */
package app.share

import app.chat.model.SelectableChat
import app.chat.model.SelectableChat.Dialog
import app.chat.model.SelectableChat.Discussion
import app.chat4.ShareContent
import app.navigation.BaseViewModel
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import deeplink.Deeplink
import deeplink.PlainChatDeeplink
import org.koin.core.component.inject

class ShareViewModel : BaseViewModel() {
    private val repository: ChatRepository by inject()

    /**
     * A discussion already has a chat id. For a dialog, a dialog with that user is created, and
     * the first returned id is used; a failed result or an empty list gives null.
     */
    private suspend fun share(task: SelectableChat): Long? {
        return when (task) {
            is Discussion -> task.chatId
            is Dialog -> {
                val createdDialogIds = repository.createDialogs(listOf(task.userId))
                if (createdDialogIds is Result.Success) createdDialogIds.value.firstOrNull() else null
            }
        }
    }

    /**
     * Only the first text item and the first file group are carried; missing kinds become null
     * fields.
     */
    suspend fun shareWithContent(
        task: SelectableChat,
        content: List<ShareContent>
    ): Deeplink? = share(task)?.let { chatId ->
        PlainChatDeeplink(
            chatId = chatId,
            sharedText = content.filterIsInstance<ShareContent.TextContent>()
                .firstOrNull()?.text,
            sharedUris = content.filterIsInstance<ShareContent.FilesContent>()
                .firstOrNull()?.files
        )
    }
}
