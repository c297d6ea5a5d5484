/*
 * Models the three stages of a call room connection: connecting, connected with its Room, or
 * failed with a disconnect reason.
 */
package call.room

import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room

sealed interface ConnectionState {
    data object Connecting : ConnectionState {
        override fun toString(): String = "Connecting"
    }

    class Connected(val room: Room) : ConnectionState
    class Failed(private val reason: DisconnectReason) : ConnectionState
}
