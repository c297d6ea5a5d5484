package app.draft

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.channels.ProducerScope

/**
 * Implementation of [NotificationEventHandler] that reacts to draft-related events
 * and sends updated scheduled draft counts to its [collectorService].
 *
 * @property repository The source for retrieving draft-related data.
 * @property collectorService The producer scope that receives the updated count.
 */
internal class ScheduledCountCollector(
    private val repository: DraftsRepository,
    private val collectorService: ProducerScope<Int>
) : NotificationEventHandler {

    /**
     * Processes incoming notification events.
     *
     * When a [DraftEvent] indicating a scheduled count change is received,
     * this function fetches the updated count and sends it to the [collectorService].
     *
     * @param event The notification event received from the socket.
     */
    override suspend fun handle(event: NotificationEvent) {
        // Only a DraftEvent whose isDraftUpdated() is false triggers a count refresh. Every other
        // event is ignored.
        if (event !is DraftEvent || event.isDraftUpdated()) return

        val result = repository.getScheduledCount()
        // A failed count lookup is dropped quietly, and nothing is sent.
        if (result !is Result.Success) return

        // send suspends while the channel is full, so this handler waits on the consumer.
        collectorService.send(result.data)
    }
}
