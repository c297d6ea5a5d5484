/*
 * Tracks which participants are sharing their screen by reacting to participant track events. A
 * published screen-share track appends the participant, so publishing twice lists them twice, and
 * an unpublished screen-share track removes one occurrence. Every other event leaves the list
 * untouched.
 */
package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.events.ParticipantEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.FlowCollector

class ScreenShareCollector(private val screenShareParticipants: MutableState<List<Participant>>) : FlowCollector<ParticipantEvent> {
    override suspend fun emit(value: ParticipantEvent) {
        if (value is ParticipantEvent.TrackPublished && value.publication.source == Track.Source.SCREEN_SHARE) {
            screenShareParticipants.value = screenShareParticipants.value + value.participant
        } else if (value is ParticipantEvent.TrackUnpublished) {
            if (value.publication.source == Track.Source.SCREEN_SHARE) {
                screenShareParticipants.value = screenShareParticipants.value - value.participant
            }
        }
    }
}
