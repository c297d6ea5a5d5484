/*
 * Keeps a DataPoint's operations in a plain mutable map keyed by UUID and implements the find,
 * get, put, take and remove hooks on it. The map has no locking of its own; ListOperationStore
 * reads it under mutex.
 */
package datapoint

import io.ktor.client.HttpClient
import java.util.UUID

abstract class OperationStore<P, R>(
    client: HttpClient,
    name: String
) : DataPoint<P, R>(client, name) {
    val operations: MutableMap<UUID, Operation<P, R>> =
        mutableMapOf()

    override fun findMatching(predicate: (Operation<P, R>) -> Boolean):
            Pair<UUID, Operation<P, R>>? {
        // Returns the first match in map iteration order, or null if none matches.
        return operations.firstNotNullOfOrNull { if (predicate(it.value)) Pair(it.key, it.value) else null }
    }

    override fun getOperation(uuid: UUID): Operation<P, R>? {
        return operations[uuid]
    }

    override fun putOperation(uuid: UUID, operation: Operation<P, R>): Boolean {
        operations[uuid] = operation
        // Always reports true; an entry already under the same UUID is overwritten.
        return true
    }

    override fun takeOperation(uuid: UUID): Operation<P, R>? {
        return operations.remove(uuid)
    }

    override fun removeOperations(predicate: (Operation<P, R>) -> Boolean) {
        val i = operations.iterator()
        while (i.hasNext()) {
            if (predicate(i.next().value)) {
                i.remove()
            }
        }
    }
    override fun clear() {
        operations.clear()
    }
}
