/*
 * User mention item whose id joins the user id and bot flag, so user 5 as a bot gives
 * "user_5_bot_true".
 */
package app.message.task

import com.belbero.model.chat.UserMention
import loaders.chat.UserTask

class UserMentionItem(val mention: UserMention, val isBot: Boolean): UserTask(mention.id), IdentifiedTask {

    private val mentionId = "user_${userId}_bot_${this.isBot}"

    override val id: String get() = mentionId
}
