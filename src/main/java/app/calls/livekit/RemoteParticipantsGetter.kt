/*
 * Returns the room's current remote participants each time get is called.
 */
package app.calls.livekit

import io.livekit.android.room.Room

class RemoteParticipantsGetter(private val room: Room) {
    fun get() = room.remoteParticipants
}
