package app.events

import io.ktor.utils.io.InternalAPI
import io.ktor.util.collections.CopyOnWriteHashMap
import io.ktor.util.internal.LockFreeLinkedListHead
import io.ktor.util.internal.LockFreeLinkedListNode
import kotlinx.coroutines.DisposableHandle

/**
 * The bus for broadcasting events to registered handlers.
 */
@OptIn(InternalAPI::class)
class EventBus {

    /**
     * Broadcasts a new [value] of type [T] to all handlers registered for [definition].
     * Every handler is invoked even if an earlier one fails; the first failure is rethrown
     * afterwards with the later ones attached as suppressed exceptions.
     * @param definition for which the [value] should be broadcasted.
     * @param value that is being broadcasted.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> raise(definition: Definition<T>, value: T) {
        var failure: Throwable? = null
        // With no handlers registered for the definition, raising does nothing.
        handlers.get(definition)?.let { head ->
            // Walk the circular list from the node after the head until the head is reached again.
            var node = head.next as LockFreeLinkedListNode
            while (node != head) {
                // The head and any node that is not a HandlerNode are skipped, not invoked.
                if (node is HandlerNode) {
                    try {
                        (node.handler as (T) -> Unit).invoke(value)
                    } catch (cause: Throwable) {
                        // Only the first failure is kept as the cause; later ones are attached to
                        // it.
                        failure?.addSuppressed(cause) ?: run { failure = cause }
                    }
                }
                node = node.nextNode
            }
        }
        // Thrown only after every handler has been invoked.
        failure?.let { throw it }
    }

    private val handlers = CopyOnWriteHashMap<Definition<*>, LockFreeLinkedListHead>()

    private class HandlerNode : LockFreeLinkedListNode(), DisposableHandle {
        var handler: Function1<*, Unit>? = null

        override fun dispose() {
            remove()
        }
    }

}
