/*
 * Specialises OperationStore so operations keyed by parameter lists can be shared. A request is
 * served by an operation whose list already holds all its items, or is appended to an unconsumed
 * operation with compatible policies. awaitOperation then waits the delay the policies compute for
 * the operation's current list, and restarts the wait if the entry was replaced meanwhile.
 */
package datapoint

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import io.ktor.client.HttpClient
import java.util.UUID

abstract class ListOperationStore<P, R>(
    client: HttpClient, name: String
) : OperationStore<List<P>, List<R>>(client, name) {

    override fun findOperation(
        parameter: List<P>,
        policies: OperationPolicies<List<P>, List<R>>
    ): Operation<List<P>, List<R>>? {
        val i = operations.iterator()

        while (i.hasNext()) {
            val entry = i.next()
            val op = entry.value

            if (matches(op, parameter, policies)) {
                return op
            }
            // A pending operation with compatible policies takes over the new parameters
            if (!op.consumed && op.policies.isCompatibleWith(policies)) {

                // The map entry becomes a copy with the lists concatenated, while the returned op
                // keeps the old list. For example, stored [1,2] plus request [2,3] becomes
                // [1,2,2,3], with duplicates kept.
                entry.setValue(op.copy(parameter = op.parameter + parameter))

                return op
            }
        }

        return null
    }

    override fun matches(
        operation: Operation<List<P>, List<R>>,
        parameter: List<P>,
        policies: OperationPolicies<List<P>, List<R>>
    ): Boolean {
        // Order and duplicates are ignored, so an operation on [3,1,2] covers a request for [1,2].
        return operation.parameter.containsAll(parameter)
                && operation.policies.isCompatibleWith(policies)
    }

    // Waits out the operation's delay, again each time the stored operation was replaced meanwhile
    override suspend fun awaitOperation(uuid: UUID) {
        while (true) {
            val op = mutex.withLock { getOperation(uuid) } ?: return
            val waitTime = op.policies.resolveConsumeAfter(op.parameter, policies)
            if (waitTime <= 0) {
                return
            }

            delay(waitTime)
            val rOp = mutex.withLock { getOperation(uuid) }
            if (op === rOp) {
                return
            }
        }
    }
}
