/*
 * Holds a message's text and kind with its chat id, user id and TaggedCommand tag.
 */
package app.messenger.notification

import com.belbero.model.message.MessageKind

internal class MessageNotificationTag(
    val chatId: Long,
    override val tag: String,
    @JvmField val text: String,
    @JvmField val messageKind: MessageKind,
    val userId: Long,
) : TaggedCommand
