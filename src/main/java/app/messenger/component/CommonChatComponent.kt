package app.messenger.component

import actions2.NoOpAction
import actions2.SnackbarAction
import actions2.UiAction
import app.chat3.ChatMembersRepository
import app.di5.UserRepository
import app.repository.MessageRepository
import app.thread.ThreadRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRequest
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.TypingProvider
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommonChatComponent: KoinComponent {

    /**
     * Koin resolves each dependency lazily, on its first use rather than at construction.
     */
    private val typingProvider: TypingProvider by inject()

    private val onlineProvider: OnlineProvider by inject()

    private val videoCallTracker: VideoCallTracker by inject()

    private val messageRepository: MessageRepository by inject()

    private val threadRepository: ThreadRepository by inject()

    private val chatSettingsRepository: ChatMembersRepository by inject()

    private val userRepository: UserRepository by inject()

    private val chatRepository: ChatRepository by inject()

    // Emits only the chats that are present in the results.
    class ChatFlowMapper(
        private val flow: Flow<Result<Chat?>>,
    ): Flow<Chat> {
        override suspend fun collect(collector: FlowCollector<Chat>) =
            flow.collect { result -> result.value?.let { collector.emit(it) } }
    }

    // Re-emits each result with blank messages replaced by null.
    class UserResultFlowMapper(
        private val flow: Flow<Result<User?>>,
    ): Flow<Result<User?>> {
        override suspend fun collect(collector: FlowCollector<Result<User?>>) =
            flow.collect {
                // Loading keeps only its value. For Success and Error, a message of "  " becomes
                // null, while "ok" passes through unchanged.
                collector.emit(
                    when (it) {
                        is Result.Loading -> Result.Loading(it.value)
                        is Result.Success -> Result.Success(
                            value = it.value,
                            code = it.code,
                            message = it.message?.takeIf { message -> message.isNotBlank() },
                        )
                        is Result.Error -> Result.Error(
                            error = it.error,
                            value = it.value,
                            apiErrors = it.apiErrors,
                            code = it.code,
                            message = it.message?.takeIf { message -> message.isNotBlank() },
                        )
                    }
                )
            }
    }

    // Emits only the permissions that are present in the results.
    class ChatPermissionsFlowMapper(
        private val flow: Flow<Result<ChatPermissions?>>,
    ): Flow<ChatPermissions> {
        override suspend fun collect(collector: FlowCollector<ChatPermissions>) =
            flow.collect { result -> result.value?.let { collector.emit(it) } }
    }

    class UserFlowMapper(
        private val flow: Flow<Result<User?>>,
    ): Flow<User?> {
        /**
         * Unlike ChatFlowMapper, nothing is filtered: every result is emitted, so a loading or
         * error result without a value emits null.
         */
        override suspend fun collect(collector: FlowCollector<User?>) =
            flow.collect { collector.emit(it.value) }
    }

    suspend fun switchChatAccess(chatId: Long, allow: Boolean): UiAction {
        // Inverted on purpose: allowing access means joining no longer needs invite approval, so
        // allow = true sends requiredInviteApproval = false.
        val result = chatRepository.editChat(
            chatId = chatId,
            data = ChatRequest(
                data = ChatData(
                    requiredInviteApproval = !allow
                )
            )
        )

        // Only an error shows a snackbar; success and loading results both fall through to
        // NoOpAction.
        if (result is Result.Error) {
            return SnackbarAction(ChatErrors.SWITCH_ACCESS_FAILED)
        }

        return NoOpAction
    }

    suspend fun addUsers(chatId: Long, users: List<SelectableUser.User>, groups: List<SelectableUser.Group>) {
        // Return values are discarded and neither call is skipped for an empty list. Group tags
        // are invited in a separate call after the members.
        chatSettingsRepository.inviteMembers(chatId = chatId, userIds = users.map { it.id })
        chatSettingsRepository.inviteGroupTags(chatId = chatId, groupTags = groups.map { it.id })
    }

}
