/*
 * Routes socket member and group events to cache updates in the bot and member repositories.
 * accepts admits only a SocketEvent whose event is a MembersEvent or a GroupsEvent. handle casts
 * the command unconditionally, so it relies on accepts having returned true first.
 */
package app.chat2

import app.chat3.ChatBotsRepository
import app.chat3.ChatMembersRepository
import bridge.Bridge
import bridge.BridgeCommand
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.GroupsEvent
import app.socket2.SocketEvent
import com.belbero.socket.model.MembersEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChatEventHandler : Bridge, KoinComponent {

    private val groupRepositoryLazy = inject<ChatMembersRepository>()
    private val chatBotRepositoryLazy = inject<ChatBotsRepository>()

    private fun getChatBotRepository() = chatBotRepositoryLazy.value

    private fun getGroupRepository() = groupRepositoryLazy.value

    /**
     * Because && binds tighter than ||, this reads as two alternatives, each requiring a
     * SocketEvent.
     */
    override fun accepts(command: BridgeCommand): Boolean {
        return command is SocketEvent
                && command.event is MembersEvent
                || command is SocketEvent
                && command.event is GroupsEvent
    }

    override suspend fun handle(command: BridgeCommand) {
        // The cast throws ClassCastException if a command that accepts rejected is passed in.
        when (val event = (command as SocketEvent).event) {
            is MembersEvent -> {
                handleMembersEvent(event)
            }

            is GroupsEvent -> {
                handleGroupsEvent(event)
            }

            else -> Unit
        }
    }

    /**
     * Only GROUPS_REMOVED acts; it passes the group ids to removeTagsFromChat on the members
     * repository. Other keys are ignored.
     */
    private fun handleGroupsEvent(event: GroupsEvent) {
        when (event.key) {
            EventKey.GROUPS_REMOVED -> {
                getGroupRepository().removeTagsFromChat(event.chatId, event.groupIds)
            }

            else -> Unit
        }
    }

    /**
     * MEMBERS_REMOVED updates both repositories, so the ids leave the chat's cached bots and its
     * members. Other keys, such as MEMBERS_ADDED, change nothing here.
     */
    private fun handleMembersEvent(event: MembersEvent) {
        when (event.key) {
            EventKey.MEMBERS_REMOVED -> {
                getChatBotRepository().removeBotIds(event.chatId, event.memberIds)
                getGroupRepository().removeUsersFromChat(event.chatId, event.memberIds)
            }

            else -> Unit
        }
    }
}
