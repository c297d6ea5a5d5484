/*
 * Keeps the registered SnapshotObserver list and fans snapshot events out to it. It merges each
 * observer's read and write callbacks for a new snapshot, applies them once the snapshot exists,
 * and forwards changes and disposal. The map returned by createCombinedObservers is what
 * applyToObservers expects for the same snapshot.
 */
package runtime.snapshot

import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.collections.immutable.PersistentList
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.snapshots.StateObject

/**
 * Current registered observers.
 */
var observers: PersistentList<SnapshotObserver>? = null
    private set

/**
 * Called when the current snapshot is changed to [result].
 *
 * @param observerMap the observers created per observer, or `null` if no
 *   observers were created before the snapshot change.
 */
fun PersistentList<SnapshotObserver>.applyToObservers(
    parent: Snapshot,
    result: Snapshot,
    observerMap: Map<SnapshotObserver, SnapshotObservers>?
) {
    // Every observer is called, and it gets null when the map is null or has no entry for it.
    forEach { observer ->
        val snapshotObservers = observerMap?.get(observer)
        observer.applyObservers(result, parent, snapshotObservers)
    }
}

fun notifyChanged(snapshot: Snapshot, changes: MutableScatterSet<StateObject>?) {
    val current = observers
    // With no registered observers, the call returns before the change set is converted.
    if (current.isNullOrEmpty()) return
    // A null change set reaches observers as an empty set.
    val mappedChanges = changes?.let { changes.asSet() } ?: emptySet()
    current.forEach { observer ->
        observer.notifyChanged(snapshot, mappedChanges)
    }
}

fun disposeAll(snapshot: Snapshot) {
    observers?.forEach { observer ->
        observer.dispose(snapshot)
    }
}

/**
 * Combines the observers created by each element with the specified observers.
 */
fun PersistentList<SnapshotObserver>.createCombinedObservers(
    parent: Snapshot,
    readonly: Boolean,
    readObserver: ((Any) -> Unit)?,
    writeObserver: ((Any) -> Unit)?
): Pair<SnapshotObservers, Map<SnapshotObserver, SnapshotObservers>?> {
    var mutableRead = readObserver
    var mutableWrites = writeObserver
    // The map is created lazily, so it stays null when no observer returns observers.
    var observerMap: MutableMap<SnapshotObserver, SnapshotObservers>? = null
    forEach { observer ->
        val snapshotObservers = observer.createObservers(parent, readonly)
        if (snapshotObservers != null) {
            // The observer's callback goes in front of the accumulated one. The passed-in
            // callbacks therefore run last, and later list elements run before earlier ones: with
            // A then B, reads run B, A, then readObserver.
            mutableRead = combineObservers(snapshotObservers.readObserver, mutableRead)
            mutableWrites = combineObservers(snapshotObservers.writeObserver, mutableWrites)
            (observerMap ?: mutableMapOf<SnapshotObserver, SnapshotObservers>().also {
                observerMap = it
            })[observer] = snapshotObservers
        }
    }
    return SnapshotObservers(mutableRead, mutableWrites) to observerMap
}

private fun combineObservers(
    first: ((Any) -> Unit)?,
    second: ((Any) -> Unit)?,
): ((Any) -> Unit)? {
    // If either side is null the other is returned unchanged, so two nulls give null and no
    // wrapper lambda is built.
    if (first == null || second == null) {
        return if (first == null) {
            second
        } else {
            first
        }
    }
    return { value ->
        first.invoke(value)
        second.invoke(value)
    }
}
