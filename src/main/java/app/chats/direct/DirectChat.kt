package app.chats.direct

import androidx.compose.runtime.State
import com.belbero.model.images.preset.AvatarImage

/**
 * Represents a direct communication with a single counterpart.
 *
 * @property chatId the unique identifier of the channel
 * @property userId the unique identifier of the counterpart user
 * @property name the display name of the channel
 * @property avatar the channel avatar image
 * @property status the status of the channel (emoji, text)
 * @property label the label of the channel
 * @property lastMessage the preview text of the last message
 * @property lastMessageTime the timestamp of the last message
 * @property unreadCount the number of unread messages, ie 12
 * @property online the availability flag of the counterpart
 */
data class DirectChat(
    val chatId: Long,
    val userId: Long,
    val name: String?,
    val avatar: AvatarImage?,
    val status: String?,
    val label: String?,
    val lastMessage: String?,
    val lastMessageTime: String?,
    val unreadCount: Int,
    val online: State<Boolean>?,
) : ListEntry {

    /**
     * Built from chatId so each chat keeps a distinct key; the prefix keeps it from clashing with
     * "employees_list".
     */
    override val key = "direct_chat_${chatId}"

    /**
     * Every chat shares one content type, so the list can reuse their item layouts.
     */
    override fun getContentType() = "direct_chat"
}
