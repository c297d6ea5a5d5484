/*
 * Builds a draft bound to the thread message id for thread chats or to the chat id for plain
 * chats; other parameters throw IllegalStateException.
 */
package app.messenger.draft

import com.belbero.draft.Draft
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isPlainChat
import com.belbero.model.chat.isThreadChat

internal suspend fun createDraft(chatParameters: ChatParameters): Draft =
    when {
        // The cast assumes isThreadChat holds only for the ThreadChat subtype.
        chatParameters.isThreadChat() -> Draft(
            threadMessageId = (chatParameters as ChatParameters.ThreadChat).threadMessageId(),
        )

        chatParameters.isPlainChat() -> Draft(
            chatId = (chatParameters as ChatParameters.PlainChat).chatId(),
        )

        else -> error("Unsupported chat parameters: $chatParameters")
    }
