/*
 * Holds the room and chat details a call needs and can turn them into ChatInfo parameters.
 */
package call.room

import chats.ChatInfo
import com.belbero.model.images.preset.AvatarImage

class RoomInfo(
    val roomId: Long,
    val token: String,
    val chatId: Long,
    val chatName: String,
    val chatAvatarImage: AvatarImage,
    private val userId: Long,
) {
    /**
     * Only userId, roomId, chatId and chatName are passed on, so token and avatar stay here.
     */
    fun toParams() = ChatInfo(userId = userId, roomId = roomId, chatId = chatId, chatName = chatName)
}
