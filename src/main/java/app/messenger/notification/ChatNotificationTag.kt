/*
 * Carries a chat id, user id and tag, exposed as a TaggedCommand.
 */
package app.messenger.notification

internal class ChatNotificationTag(
    val chatId: Long, override val tag: String, val userId: Long,
) : TaggedCommand
