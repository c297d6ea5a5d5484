package datapoint

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

public open class DataPoint(
    public open val scope: CoroutineScope
) {

    // Merges the update stream, the fetched states and the operation's own states into one flow.
    public fun asFlow(operation: Operation, source: Flow<Any?>, updates: Flow<DataState>): Flow<DataState> = channelFlow {
        // Emits nothing until both source and states have produced a value.
        val fetcherFlow = combine(source, operation.states) { value, state -> state.reduce(value) }
        launch { updates.collect { send(it) } }
        launch { fetcherFlow.collect { send(it) } }
        launch { operation.states.collect { send(it) } }
    }

    private fun createOperation(operation: Operation) {
        val id = UUID.randomUUID()
        scope.launch {
            operation.states.emit(DataState.Loading())
            registerOperation(id, operation)
            // Repeating and eviction start only after the first fetch finishes.
            fetch(id, operation).join()
            maybeSelfRepeat(id, operation)
            evict(id, operation)
        }
    }

    // Refetches on every repeat signal, but only once someone is subscribed.
    private fun maybeSelfRepeat(id: UUID, operation: Operation) {
        scope.launch {
            operation.policies.repeatTrigger(operation.parameter, settings)?.collect {
                operation.states.subscriptionCount.first { it > 0 }
                fetch(id, operation).join()
            }
        }
    }

    // Cancels the operation once it has had no subscribers for the eviction delay, then removes it.
    private fun evict(id: UUID, operation: Operation) {
        scope.launch {
            val evictionDelay = operation.policies.evictionDelay(operation.parameter, settings)
            try {
                // collectLatest drops a pending delay when the count changes, so a new subscriber
                // before the delay ends stops the eviction.
                operation.states.subscriptionCount.collectLatest { count ->
                    if (count == 0) {
                        delay(evictionDelay)
                        // Cancels the eviction coroutine itself, which ends the collect and runs
                        // the finally block.
                        cancel()
                    }
                }
            } finally {
                // This coroutine was cancelled at this point, so suspending in withLock here would
                // throw; a fresh coroutine in scope lets the removal run.
                scope.launch {
                    operation.job.cancel()
                    mutex.withLock {
                        removeOperation(id)
                    }
                }
            }
        }
    }
}
