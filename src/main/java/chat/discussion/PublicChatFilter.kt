/*
 * Returns the chat while collapsed is true and null otherwise; ToolbarHeaderBinder clears the
 * toolbar when it gets null.
 */
package chat.discussion

import com.belbero.model.chat.Chat

internal class PublicChatFilter {

    fun filterChat(chat: Chat, collapsed: Boolean): Chat? {
        return if (collapsed) chat else null
    }
}
