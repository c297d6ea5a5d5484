/*
 * Declares the contract for one pinned-chat screen: streams of the user, chat, permissions,
 * counter, folder, members, mute state and UI events, plus suspend operations that change the
 * chat, several of which answer with a UiAction. Some streams come in pairs, one wrapping values
 * in Result and one carrying plain values.
 */
package app.messenger.component

import actions2.UiAction
import android.net.Uri
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRole
import com.belbero.model.folder.FolderChat
import com.belbero.model.user.User
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

interface PinnedChatView {
    val user: SharedFlow<User>

    fun usersFlow(): SharedFlow<Result<User>>

    fun videoRoomFlow(): SharedFlow<VideoRoom?>

    fun chatsFlow(): SharedFlow<Result<Chat>>

    fun chatFlow(): SharedFlow<Chat>

    fun pinnedFlow(): SharedFlow<Result<ChatPermissions>>

    fun permissionsFlow(): SharedFlow<ChatPermissions>

    fun eventsFlow(): Flow<UiAction>

    fun counterFlow(): SharedFlow<ChatCounter>

    /**
     * Returned as a MutableStateFlow, so a caller can set the value directly as well as through
     * setOpen.
     */
    fun isOpenFlow(): MutableStateFlow<Boolean>

    suspend fun setOpen(open: Boolean): UiAction

    fun tagsFlow(): MutableStateFlow<String?>

    fun isMutedFlow(): SharedFlow<Boolean>

    /**
     * Returns a Job instead of suspending, so the caller can cancel or join the work.
     */
    fun muteNotifications(isMuted: Boolean): Job

    fun clearState()

    suspend fun updateChat(chat: Chat): UiAction

    suspend fun pinChat(chat: Chat): UiAction

    suspend fun renameChat(newTitle: String): UiAction

    suspend fun loadChatRoles(): ChatKickPermission

    suspend fun loadInfo(): UiAction

    suspend fun updateAvatar(newAvatar: Uri)

    suspend fun deleteChat()

    suspend fun canEdit(): Boolean

    suspend fun leaveChat()

    suspend fun addUser(user: User): ChatRights

    fun notificationSettings(): Job

    fun removeMember(userId: Long)

    fun membersFlow(): SharedFlow<List<String>>

    fun folderFlow(): SharedFlow<FolderChat>

    fun selectGroupTag(groupTagId: Long)

    fun close()

    /**
     * Yields a ChatKickPermission from given rights without suspending, unlike loadChatRoles.
     */
    fun permissionsEditor(rights: ChatPermissions): ChatKickPermission

    fun createRoleState(user: User, permissions: ChatPermissions, role: ChatRole): ChatRights
}
