/*
 * Streams the pinned-message banner state for a plain chat: it watches the repository's pins for
 * the chat, starts loading the latest pinned message and turns each pin update into PinnedData or
 * null. The stream is shared eagerly on the component scope with the last value replayed, so the
 * repository is collected once however many subscribers there are.
 */
package app.messenger.component

import app.chat.loading.TaskMessageLoader
import app.message.task.PinnedData
import app.repository.PinnedRepository
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isPlainChat
import coroutines.launchTagged
import datapoint.filterNonEmptyOrError
import kotlinx.coroutines.flow.*
import loaders.chat.MessageTask
import org.koin.core.component.inject

class PinnedComponent(
    private val chatParameters: ChatParameters,
    componentScopeProvider: SenderStateSource
) : ChatStateComponent, TaskMessageLoader {

    private val preferences: IdTokenStore by inject()

    private val chatRepository: PinnedRepository by inject()

    private val componentScope = componentScopeProvider.scope

    private val pinnedData = flow<PinnedData?> {
        // Non-plain chats get an empty flow, so state never emits for them.
        if (!chatParameters.isPlainChat()) return@flow

        // Seeded with -1 before any pin is seen; a null pin leaves it unchanged.
        var latestPinId: Long? = -1

        // Only pins whose latest message differs from the one already shown pass through
        chatRepository.getPinned((chatParameters as ChatParameters.PlainChat).chatId) { latestPinId == it }
            .filterNonEmptyOrError()
            .collect {
                val pin = it.data
                val result = when {
                    pin == null -> null

                    else -> {
                        val featuredId = pin.pinsCount

                        val pinnedMessage = pin.latestPinnedMessageId
                            ?.let(::MessageTask)
                            ?.also { task ->
                                componentScope.launchTagged("latestPin") {
                                    loadTaskMessages(listOf(task))
                                }
                            }

                        latestPinId = pinnedMessage?.id

                        when {
                            // Example: pinsCount 2 with latest id 7 gives PinnedData with count 2
                            // and MessageTask(7); pinsCount -1 gives null.
                            featuredId < 0 -> null
                            pinnedMessage == null -> null

                            else -> PinnedData(
                                pinnedCount = featuredId,
                                lastPinned = pinnedMessage,
                                currentUserId = preferences.latestId()
                            )
                        }
                    }
                }

                emit(result)
            }
    }
        .shareIn(componentScope, SharingStarted.Eagerly, 1)

    override val state: SharedFlow<PinnedData?>
        get() = pinnedData
}
