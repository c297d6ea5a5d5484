package app.draft

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.channels.ProducerScope

/**
 * Collector function to count and notify for every draft count update.
 *
 * @property repository Drafts repository.
 * @property collector Channel the updated drafts count is sent to.
 */
internal class DraftsCountCollector(
    private val repository: DraftsRepository,
    private val collector: ProducerScope<Int>,
) : NotificationEventHandler {

    /**
     * Notifies drafts count subscriber and return unit.
     *
     * @param event Event to handle.
     */
    override suspend fun handle(event: NotificationEvent) {
        // Only draft events that are not updates lead to a recount; every other event is ignored.
        if (event !is DraftEvent || event.isDraftUpdated()) {
            return
        }

        // A failed count is dropped without sending, so subscribers keep the last count they got.
        when (val draftsCountAsync = repository.getDraftsCount()) {
            is Result.Success -> collector.send(draftsCountAsync.value)
            else -> {}
        }
    }

}
