/*
 * Shows chat action dialogs and joins video calls from UI code. Both show functions build a
 * ChatActions for one chat, run the caller's builder lambda on it to configure it, then display
 * what showChatActions returns; a plain Chat is first converted with asFolderChat. joinVideoCall
 * launches in the given scope and asks the helper for chat info. It then navigates at once, or
 * asks for confirmation first when the info names a different chat.
 */
package app.chat.ui

import android.content.Context
import chats.ChatRepository2
import chats.ChatKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.R
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.folder.FolderChat
import com.belbero.model.folder.asFolderChat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ChatActionsComponent {

    fun showChatActions(
        env: ChatActionsEnv,
        context: Context,
        scope: CoroutineScope,
        chat: Chat,
        counter: ChatCounter?,
        permissions: ChatPermissions,
        builder: ChatActions.() -> Unit,
    ) {
        // Converting here lets this entry point and the FolderChat one construct the same
        // ChatActions type.
        ChatActions(context, scope, chat.asFolderChat(), counter, permissions)
            .apply { builder()  }
            .showChatActions()
            .show()
    }

    fun showFolderChatActions(
        env: ChatActionsEnv,
        context: Context,
        scope: CoroutineScope,
        chat: FolderChat,
        counter: ChatCounter?,
        permissions: ChatPermissions,
        builder: ChatActions.() -> Unit,
    ) {
        ChatActions(context, scope, chat, counter, permissions)
            .apply { builder()  }
            .showChatActions()
            .show()
    }

    fun joinVideoCall(
        env: ChatActionsEnv,
        context: Context,
        scope: CoroutineScope,
        chatId: Long,
        activeCallHelper: ChatRepository2,
        onNavigate: (ChatKey) -> Unit
    ): Job {
        // Cancelling the returned Job does not stop the coroutine launched from the confirm
        // button, because that one is a child of scope, not of this job.
        return scope.launch {
            val chat = activeCallHelper.fetchChatInfo()

            // With no info, navigation uses only chatId and no room.
            if (chat == null) {
                onNavigate(ChatKey(chatId))
                return@launch
            }

            // Same chat: navigate straight away, passing the room id from the fetched info.
            if (chat.chatId == chatId) {
                onNavigate(ChatKey(chat.chatId, chat.roomId))
                return@launch
            }

            // Another call is active: ask before switching to this chat's call.
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.join_call_title)
                .setMessage(context.getString(R.string.join_call_message, chat.chatName))
                .setPositiveButton(R.string.join_call_confirm) { _, _ ->
                    scope.launch {
                        // Sync first, then wait one second before navigating to the requested
                        // chat.
                        activeCallHelper.sync()
                        delay(1_000)
                        onNavigate(ChatKey(chatId))
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    return@setNegativeButton
                }
                .show()
        }
    }
}
