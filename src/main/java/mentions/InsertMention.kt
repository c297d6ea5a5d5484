package mentions

import app.message.task.ChatMentionTask
import app.message.task.IdentifiedTask
import app.message.task.SpecialMentionItem
import app.message.task.TagMentionItem
import app.message.task.UserMentionItem
import com.belbero.messenger.input.RichMessageInput

/**
 * Puts the mention picked from the suggestions into the input: a user, a group tag, a chat or a
 * special mention (all, here...). A user, tag or chat whose data has not loaded yet is not
 * inserted.
 */
fun RichMessageInput.insertMention(mention: IdentifiedTask, currentUserId: Long) {
    when (mention) {
        is UserMentionItem -> if (mention.hasData()) onUserClick(mention.currentValue, currentUserId)
        is TagMentionItem -> if (mention.hasData()) onTagClick(mention.currentValue)
        is ChatMentionTask -> if (mention.hasData()) openChat(mention.currentValue)
        is SpecialMentionItem -> onSpecialMention(mention.specialMention)
    }
}
