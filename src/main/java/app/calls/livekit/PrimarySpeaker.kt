package app.calls.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant

/**
 * The participant to show large. A speaking remote participant wins, the current one first, so
 * the view does not jump between two people talking at once; with nobody speaking the current one
 * stays while still in [participants], else the first of them, else the local participant.
 */
fun selectPrimarySpeaker(room: Room, current: Participant?, participants: List<Participant>): Participant? {
    val remote = participants.filter { it != room.localParticipant }
    if (current != null && current in remote && current.isSpeaking) {
        return current
    }
    remote.firstOrNull { it.isSpeaking }?.let { return it }
    if (current != null && current in participants) {
        return current
    }
    return remote.firstOrNull() ?: participants.firstOrNull() ?: room.localParticipant
}
