/*
 * Passes each tracked user to every registered listener, in the order they were added.
 */
package app.tracking

object TrackingHub : TrackingListener {

    private val trackers = mutableListOf<TrackingListener>()

    override fun track(data: TrackingUser) {
        trackers.forEach { tracker ->
            tracker.track(data)
        }
    }

    fun addTracker(tracker: TrackingListener) = apply {
        trackers.add(tracker)
    }

}
