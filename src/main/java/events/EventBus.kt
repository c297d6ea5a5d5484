package events

import kotlinx.coroutines.flow.SharedFlow

/**
 * An interface for event bus implementations to follow which
 * enables asynchronous delivery of event messages.
 */
interface EventBus<T> {
    /**
     * Each collector receives events emitted while it is subscribed.
     */
    val events: SharedFlow<T>
}
