package runtime.snapshot

import androidx.compose.runtime.snapshots.Snapshot

/**
 * An [SnapshotObserver] is responsible for attaching state read and write observers for
 * snapshot state read by this observer.
 */
interface SnapshotObserver {

    /**
     * Is called when a new [SnapshotObservers] is needed for a new snapshot.
     *
     * @param parent the parent snapshot
     * @param readonly is the new snapshot a readonly snapshot (not mutable)
     */
    fun createObservers(parent: Snapshot, readonly: Boolean): SnapshotObservers?

    /**
     * Used to notify an observer when a snapshot has changed.
     *
     * @param snapshot the snapshot that changed
     * @param changed a set of objects that have changed
     */
    fun notifyChanged(snapshot: Snapshot, changed: Set<Any>)

    /**
     * Is called to apply the observers created for a snapshot.
     *
     * @param snapshot the new snapshot
     * @param parent the parent snapshot
     * @param observers the observers created for this observer, or `null` if none were created
     */
    fun applyObservers(snapshot: Snapshot, parent: Snapshot, observers: SnapshotObservers?)

    /**
     * Is called when a snapshot is disposed.
     *
     * @param snapshot snapshot that was disposed
     */
    fun dispose(snapshot: Snapshot)
}
