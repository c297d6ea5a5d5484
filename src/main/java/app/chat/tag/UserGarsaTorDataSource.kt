/*
 * Builds a paged list of the users that carry one tag and shows each user together with their role
 * in one chat. loadRemoteItems fetches each page of users by tag, using the id of the last loaded
 * user as a cursor. computeDiff turns that page into decorated UserItem rows, pulling memberships
 * and permissions from ChatRepository. A role-update socket event for the same chat asks for a
 * reload.
 */
package app.chat.tag

import app.di5.UserRepository
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import co.quateto.items.common.user.UserItem
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.model.MembersRoleUpdatedEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.Job
import org.koin.core.component.inject

class UserGarsaTorDataSource(
    private val chatId: Long,
    private val tagId: Long,
    parentJob: Job,
) : SimpleDataSource<User>(useSockets = true, parentJob = parentJob) {
    private val chatService by inject<UserRepository>()
    private val chatRepository by inject<ChatRepository>()
    private val onlineProvider by inject<OnlineProvider>()

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
        items: List<User>,
    ): List<DecoratedItem<*>> {
        // Memberships for the whole page come from one call, and a failed or empty result becomes
        // an empty list, so those users get a null role.
        val memberships = chatRepository.fetchMemberships(chatId, items.map { it.id }).data.orEmpty()
        // A null permissions result makes the management flag below false for every row.
        val permissions = chatRepository.permissions(chatId).data

        val userItems = items.map { user ->
            val membership = memberships.find { it.userId == user.id }

            // Every row on the page gets the same management flag, which is true if the viewer can
            // manage either admins or editors.
            UserItem(
                user,
                UserItem.SubtitleMode.ONLINE,
                membership?.role,
                permissions?.manageAdmins == true || permissions?.manageEditors == true,
                onlineProvider
            )
        }

        // All rows get a divider inset by 72dp.
        userItems.forEach { it.applyDecorations(Decorations(divider = true, dividerLeftOffsetDp = 72f)) }

        // Only the final row also gets an 8dp bottom offset, and this is applied after the shared
        // divider decoration.
        userItems.lastOrNull()?.let { last ->
            last.applyDecorations(Decorations(bottomOffsetsDp = 8f))
        }

        return userItems
    }

    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<User>> {
        // The id of the last loaded user is the cursor for the next page.
        return chatService.fetchUsersByTagId(
            tagId, pageSize, (items.findLast { it is UserItem } as? UserItem)?.user?.id
        )
    }

    override suspend fun shouldReloadOnEvent(
        event: NotificationEvent,
        shadowItems: MutableList<User>
    ): Boolean {
        // Events of other types, or role updates for other chats, do not cause a reload.
        if (event is MembersRoleUpdatedEvent && event.chatId == chatId) {
            return true
        }
        return false
    }
}
