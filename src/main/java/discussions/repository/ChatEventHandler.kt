/*
 * Applies one socket notification event to the chats data source and re-renders the paged-list
 * scope only when the applied change asks for it. handle() tests the when conditions in order and
 * the first match decides; each branch reports through its Boolean result whether a render is
 * needed. Folder and discussion-message branches pass on the data source's own result, and a
 * settings change forces a render. Chat, read, unread, user and draft branches update state and
 * return false.
 */
package discussions.repository

import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ScopeDynamicPagedList
import com.belbero.model.chat.ParentEntityType
import com.belbero.socket.model.ChatEvent
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.ChatUnreadEvent
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.FolderEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserAvatarEvent
import com.belbero.socket.model.UserEvent
import com.belbero.socket.model.UserSettingsEvent

internal class ChatEventHandler(
    private val event: NotificationEvent,
    private val source: ChatsDataSource
) : suspend (ScopeDynamicPagedList.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) -> Unit {

    override suspend fun invoke(
        scope: ScopeDynamicPagedList.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>
    ) {
        // render is resolved inside the data source's scope, hence with(source); it runs only
        // after handle() has finished mutating state.
        if (handle()) with(source) { scope.render() }
    }

    // Applies the event; returns whether the list scope has to be refreshed.
    private suspend fun handle(): Boolean {
        val event = event
        when {
            // Keys outside these four are ignored without a render.
            event is FolderEvent -> when (event.key) {
                EventKey.FOLDER_CREATED -> return source.insertFolder(event.trackable.folderId)
                EventKey.FOLDER_UPDATED -> return source.updateFolder(event.trackable.folderId)
                EventKey.FOLDER_DELETED -> return source.removeFolder(event.trackable.folderId)
                EventKey.FOLDER_CHATS_UPDATED -> return source.refreshMelveZo(
                    event.trackable.folderId
                )
                else -> return false
            }
            // A members event that does not list the current user falls through to the later
            // conditions and, unless it also matches one of them, ends in else.
            event is MembersEvent && event.memberIds.contains(source.employeeRepository.currentUserId) -> {
                when (event.key) {
                    EventKey.MEMBERS_ADDED -> {
                        // If the chat is not in any known folder, nothing is refreshed.
                        val folderId = source.folderByChatId(event.chatId) ?: return false
                        return source.refreshMelveZo(folderId)
                    }
                    else -> return source.refreshChatFolder(event.chatId)
                }
            }
            // The folder counter is refreshed before the chat itself, and neither asks for a
            // render.
            event is ChatEvent -> {
                val chatId = event.trackable.id
                source.folderByChatId(chatId)?.let { folderId ->
                    source.refreshFolderCounter(folderId)
                }
                source.updateChat(chatId)
                return false
            }
            // Only newly created messages whose parent is a discussion are handled here.
            event is MessageEvent && event.key == EventKey.MESSAGE_CREATED &&
                    event.payload.parentEntityType == ParentEntityType.DISCUSSION -> {
                // The order of source.folders decides the pick: with payload folderIds [7, 3] and
                // folders held as 3 then 7, folder 3 is chosen.
                val folderId = source.folders
                    .firstOrNull { event.payload.folderIds.contains(it.folder.id) }
                    ?.folder?.id
                    ?: return false

                source.refreshFolderCounter(folderId)

                // Whether to render depends on bumpFolderChat, after the counter was refreshed.
                return source.bumpFolderChat(folderId, event.payload.chatId)
            }
            // Read receipts from other users do not match here.
            event is ChatReadEvent && event.userId == source.employeeRepository.currentUserId -> {
                source.folderByChatId(event.chatId)?.let { folderId ->
                    source.refreshFolderCounter(folderId)
                }
                source.markChatRead(event.chatId)
                return false
            }
            // Unlike read events, unread events are not filtered by user.
            event is ChatUnreadEvent -> {
                source.folderByChatId(event.chatId)?.let { folderId ->
                    source.refreshFolderCounter(folderId)
                }
                source.markChatUnread(event.chatId)
                return false
            }
            event is UserSettingsEvent -> {
                // Unchanged settings end here without touching the banner or rendering.
                if (!source.employeeRepository.updateSettings(event.settings)) return false
                source.inviteBanner.emit(null)
                return true
            }
            event is UserEvent -> {
                source.updateUser(event.trackable.id)
                return false
            }
            // Avatar events carry the user id directly instead of a trackable.
            event is UserAvatarEvent -> {
                source.updateUser(event.userId)
                return false
            }
            event is DraftEvent -> {
                source.updateChatDraft(event)
                return false
            }
            else -> return false
        }
    }
}
