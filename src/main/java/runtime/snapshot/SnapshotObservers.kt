package runtime.snapshot

/**
 * An instance that contains observers for snapshot state reads and writes.
 */
class SnapshotObservers(

    /**
     * An observer to track snapshot state reads, or `null`.
     */
    val readObserver: ((Any) -> Unit)? = null,

    /**
     * An observer to track snapshot state writes, or `null`.
     */
    val writeObserver: ((Any) -> Unit)? = null,
)
