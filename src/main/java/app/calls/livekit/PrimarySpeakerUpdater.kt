/*
 * Recomputes the primary speaker from the room, the current primary speaker and the given
 * participant list, then writes the result into the shared Compose state.
 */
package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant

class PrimarySpeakerUpdater(private val room: Room, private val primarySpeaker: MutableState<Participant?>) {
    suspend operator fun invoke(map: Map<Participant.Identity, RemoteParticipant>, participants: List<Participant>): Unit {
        primarySpeaker.value = selectPrimarySpeaker(room, primarySpeaker.value, participants)
    }
}
