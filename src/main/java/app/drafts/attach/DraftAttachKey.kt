/*
 * Builds a DraftKey from chat parameters. Thread chats become ThreadDraftKey by thread message id,
 * and other chats become ChatDraftKey by chat id.
 */
package app.drafts.attach

import app.draft2.DraftKey
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isThreadChat

suspend fun DraftKey.Companion.fromParams(parameters: ChatParameters): DraftKey = when (parameters.isThreadChat()) {
    false -> DraftKey.ChatDraftKey(parameters.chatId())
    true -> DraftKey.ThreadDraftKey((parameters as ChatParameters.ThreadChat).threadMessageId())
}
