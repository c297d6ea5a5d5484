package call.room

import failures.FailureReason
import io.livekit.android.room.Room

sealed interface ConnectionState {
    data object Connecting : ConnectionState {
        override fun toString(): String = "Connecting"
    }

    class Connected(val room: Room) : ConnectionState
    /**
     * Reason is private, so outside code sees only that connecting failed.
     */
    class Failed(private val reason: FailureReason) : ConnectionState
}
