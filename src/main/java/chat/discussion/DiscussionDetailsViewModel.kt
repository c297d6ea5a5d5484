/*
 * Backs the detail screen of one discussion chat. It keeps the chat's name in a state flow and
 * answers permission checks from the first emitted permissions. It also turns answers from the bot
 * and member pickers into repository calls. Every action runs in a coroutine on the view model's
 * scope. Both data sources are given the view model's job.
 */
package chat.discussion

import app.chat2.ChatBotsDataSource
import app.chat2.ChatMembersDataSource
import actions2.SnackbarAction
import actions2.UiAction
import app.chat3.ChatBotsRepository
import app.chat3.ChatMembersRepository
import app.deeplink.Deeplink
import chat.R
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import selectusersapi.SelectUsersDeeplink
import user.results.getUsersResult
import app.messenger.component.PinnedChatView
import app.navigation.BaseViewModel
import app.phone.collectFirst
import app.results.ScreenResults
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.koin.core.component.get
import org.koin.core.component.inject
import user.results.getBotsResult

class DiscussionDetailsViewModel(val chatId: Long, chatComponent: PinnedChatView) : BaseViewModel(),
    PinnedChatView by chatComponent {

    /**
     * Koin resolves the repository only when botsRepository is first read, not when the view model
     * is built.
     */
    private val componentLazy = inject<ChatBotsRepository>()

    private val botsRepository get() = componentLazy.value

    /**
     * Passes this view model as the chat component, and it forwards PinnedChatView calls to
     * chatComponent.
     */
    val chatInfoLoader = ChatMembersDataSource(
        chatId = chatId,
        chatComponent = this,
        parentJob = job
    )

    val membersRepository: ChatBotsDataSource = ChatBotsDataSource(chatId, job)

    /**
     * Starts empty and stays empty until the init coroutine sets the chat's name.
     */
    val pushed = MutableStateFlow("")

    init {
        // Seed the title with the chat's current name
        scope.launch {
            pushed.value = chatFlow().collectFirst().name
        }
    }

    /**
     * Suspends until permissionsFlow emits, then reads only that first value, so a later
     * permission change needs a new call.
     */
    suspend fun canAddMembers(): Boolean =
        permissionsFlow().first().addMembers

    suspend fun canRemoveMembers(): Boolean =
        permissionsFlow().first().removeMembers

    fun enableBots() = scope.launch {
        // Suspends until the bots picker answers, then enables all the picked bots by id in one
        // call.
        val bots = ScreenResults.getBotsResult()
        botsRepository.enableBots(chatId, bots.map { it.id })
    }

    fun disableBot(botId: Long) = scope.launch {
        botsRepository.disableBot(chatId, botId)
    }

    /**
     * The member picker for this chat. The users and group tags picked there are invited once it
     * answers.
     */
    fun inviteDestination(): Deeplink {
        // Launched before the deeplink is returned, so the wait for the picker's answer is already
        // running when navigation happens; each call starts another waiter.
        scope.launch {
            val picked = ScreenResults.getUsersResult()
            val members = get<ChatMembersRepository>()
            // Picked entries are split by kind: users are invited by id here and groups as tags
            // below, and a kind with no picks gives an empty list.
            members.inviteMembers(chatId, picked.filterIsInstance<SelectableUser.User>().map { it.id })
            members.inviteGroupTags(chatId, picked.filterIsInstance<SelectableUser.Group>().map { it.id })
        }
        return SelectUsersDeeplink(SelectionParameters.AddToChat(chatId, true, true, R.string.tabMembers))
    }

    /** Asked by a member who may not change the chat's photo: tells them so. */
    fun requestEdit(): UiAction = SnackbarAction(R.string.discussion_edit_denied)
}
