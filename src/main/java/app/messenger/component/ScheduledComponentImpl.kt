/*
 * Looks up the scheduled draft ids of a thread message or a plain chat and publishes them as a
 * CountProvider in scheduledState, which starts as null. Loading runs on the coroutine scope of
 * the shared SenderStateSource.
 */
package app.messenger.component

import app.draft.DraftsRepository
import app.draft.task.DraftTask
import app.draft.task.DraftTaskHost
import app.draft.task.execute
import app.message.task.CountProvider
import app.message.task.CountProvider.Multiple
import app.message.task.CountProvider.SingleCount
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isPlainChat
import com.belbero.model.chat.isThreadChat
import coroutines.launchTagged
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ScheduledComponentImpl(
    private val chatParameters: ChatParameters,
    componentScopeProvider: SenderStateSource,
): ScheduledComponent, KoinComponent, DraftTaskHost {

    private val messageRepository by inject<DraftsRepository>()

    private val componentScope = componentScopeProvider.scope

    override val scheduledState: MutableStateFlow<CountProvider?> = MutableStateFlow(null)

    override fun loadScheduledData() {
        componentScope.launchTagged("scheduled") {

            // Missing repository data and any other chat kind both give an empty set, which clears
            // the state to null.
            val scheduledIds = if (chatParameters.isThreadChat()) {
                messageRepository.retrieveScheduledsToMessage((chatParameters as ChatParameters.ThreadChat).threadMessageId())
                    .data?.draftIds.orEmpty()
            } else if (chatParameters.isPlainChat()) {
                messageRepository.retrieveScheduledToChat((chatParameters as ChatParameters.PlainChat).chatId()).data?.draftIds.orEmpty()
            } else emptySet()

            scheduledState.update {
                // For example, ids {7} give SingleCount(7) and ids {3, 5, 9} give Multiple(3).
                when (scheduledIds.size) {
                    0 -> null
                    // A single draft is also run as a DraftTask through runTask.
                    1 -> SingleCount(scheduledIds.first())
                        .apply { runTask(this) }

                    else -> Multiple(scheduledIds.size)
                }
            }
        }
    }

    /**
     * Delegates to the execute extension for DraftTaskHost.
     */
    override suspend fun runTask(task: DraftTask) {
        execute(task)
    }
}
