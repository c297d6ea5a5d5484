/*
 * Pages the bots of one chat into BotItem rows. Cached bots come back sorted by id, and later
 * pages are fetched from the bots repository using the last shown bot's id as the cursor. Chat
 * permissions are shared from an eagerly started flow, and each diff waits for the first value to
 * decide whether rows show actions. Member socket events for this chat edit the shadow list in
 * place: added bot members are fetched and merged in id order, removed ones are dropped, and the
 * result says whether to reload.
 */
package app.chat2

import app.chat3.ChatBotsRepository
import app.di5.UserRepository
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import com.belbero.chat.item.BotItem
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import org.koin.core.component.inject

class ChatBotsDataSource(
    private val chatId: Long,
    parentJob: Job
) : SimpleDataSource<User>(true, true, parentJob = parentJob) {

    private val chatRepositoryLazy = inject<ChatRepository>()

    private fun getChatRepository() = chatRepositoryLazy.value

    private val chatBotRepositoryLazy = inject<ChatBotsRepository>()

    private fun getChatBotRepository() = chatBotRepositoryLazy.value

    private val botServiceLazy = inject<UserRepository>()
    private fun getBotService() = botServiceLazy.value

    /**
     * Sharing starts at construction and replays one value, so first() in computeDiff gets the
     * latest permissions. Results without data are skipped, so first() suspends until a permission
     * value has arrived.
     */
    private val permissionsFlow: SharedFlow<ChatPermissions> =
        getChatRepository().chatPermissionsFlow(chatId = chatId)
            .mapNotNull { it.data }
            .shareIn(scope, SharingStarted.Eagerly, 1)

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(items: List<User>): List<DecoratedItem<*>> {
        val permissions = permissionsFlow.first()
        // Every row gets a divider inset 72dp. The last row's decorations are then replaced with
        // Decorations that set backgroundColorIncludeOffsets.
        return items.map { bot ->
            BotItem(
                bot = bot,
                hasActions = permissions.removeMembers,
                decorations = Decorations(divider = true, dividerLeftOffsetDp = 72f)
            )
        }.also { it.lastOrNull()?.decorations = Decorations(backgroundColorIncludeOffsets = true) }
    }

    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<User>> {
        // The cursor is the id of the last BotItem shown, or null when none is shown, which asks
        // for the first page.
        val actionItem = items.lastOrNull { it is BotItem } as BotItem?
        val lastBot = actionItem?.bot

        return getChatBotRepository().bots(chatId = chatId, cursor = lastBot?.id, limit = pageSize)
    }

    override suspend fun loadLocalItems(): List<User> {
        return getChatBotRepository().getCachedBots(chatId = chatId)
            .sortedWith { o1, o2 -> o1.id.compareTo(o2.id) }
    }

    override suspend fun shouldReloadOnEvent(
        event: NotificationEvent,
        shadowItems: MutableList<User>
    ): Boolean {
        when (event) {
            is MembersEvent -> {
                if (event.chatId != chatId) return false

                when (event.key) {
                    EventKey.MEMBERS_ADDED -> {
                        // The Long.MAX_VALUE fallback is never compared, because an empty shadow
                        // list skips the filter below.
                        val lastMemberId = shadowItems.lastOrNull()?.id ?: Long.MAX_VALUE

                        // Until all pages are loaded, only members inside the loaded id range are taken
                        val eventUserIds =
                            if (shadowItems.isNotEmpty() && !endState.isDisabled())
                                // Example: loaded ids 3, 7 and 12 with more pages pending, and
                                // event ids 5 and 20. Only 5 is kept, since 20 lies beyond the
                                // loaded range and arrives with a later page.
                                event.memberIds.filter { userId -> lastMemberId > userId }
                            else event.memberIds

                        if (eventUserIds.isEmpty()) return false

                        val response = getBotService().fetchUsersByIds(eventUserIds)
                        // Only users reporting isBot are merged, so human members added in the
                        // same event are ignored.
                        val users = response.data.orEmpty().filter { it.isBot() }
                        if (users.isEmpty()) return false

                        val shadowUsers = shadowItems.toMutableList()
                        shadowUsers.addAll(users)
                        if (shadowUsers.size > 1) {
                            shadowUsers.sortWith { o1, o2 -> o1.id.compareTo(o2.id) }
                        }
                        // The list is rebuilt in place rather than replaced, so the caller's list
                        // instance carries the sorted result.
                        shadowItems.clear()
                        shadowItems.addAll(shadowUsers)
                        return true
                    }

                    EventKey.MEMBERS_REMOVED -> {
                        // Returns true only when at least one bot was actually removed.
                        return shadowItems.removeAll { event.memberIds.contains(it.id) }
                    }

                    else -> return false
                }
            }

            else -> return false
        }
    }
}
