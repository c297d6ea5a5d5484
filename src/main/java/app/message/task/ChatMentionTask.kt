/*
 * Chat task built from a mention, exposing a string id derived from chatId.
 */
package app.message.task

import com.belbero.model.chat.ChatMention
import loaders.chat.ChatTask

public class ChatMentionTask(
    public val mention: ChatMention
) : ChatTask(mention.id), IdentifiedTask {

    override val id: String = "chat_$chatId"
}
