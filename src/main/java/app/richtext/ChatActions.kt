/*
 * Callbacks for rich-text interactions: special mentions, user and tag clicks, and opening a chat.
 * onUserClick also receives the current user's id.
 */
package app.richtext

import com.belbero.model.chat.Chat
import com.belbero.model.message.SpecialMention
import com.belbero.model.tag.Tag
import com.belbero.model.user.User

interface ChatActions {
    fun onSpecialMention(special: SpecialMention)
    fun onUserClick(user: User, currentUserId: Long)
    fun onTagClick(tag: Tag)
    fun openChat(chat: Chat)
}
