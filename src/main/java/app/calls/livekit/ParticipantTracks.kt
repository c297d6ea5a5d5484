/*
 * Gives a caller one microphone, screen-share or camera track reference for a participant. Each
 * function gets that participant's track references for a single source and wraps the pick in
 * derived state, so the value can be read during composition.
 */
package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import io.livekit.android.compose.state.rememberParticipantTrackReferences
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track

@Composable
fun rememberAudioTrack(participant: Participant): TrackReference {
    val trackRefs = rememberParticipantTrackReferences(
        listOf(Track.Source.MICROPHONE),
        setOf(Track.Source.MICROPHONE),
        participant,
    )
    // Keyed on the list, so a new list of references brings a new derived state. first() throws
    // NoSuchElementException when the list is empty.
    val firstTrack by remember(trackRefs) {
        derivedStateOf { trackRefs.first() }
    }
    return firstTrack
}

@Composable
fun rememberScreenTrack(participant: Participant): TrackReference {
    val trackRefs = rememberParticipantTrackReferences(
        listOf(Track.Source.SCREEN_SHARE),
        setOf(Track.Source.SCREEN_SHARE),
        participant,
    )
    val screeTrack by remember(trackRefs) {
        // Throws if no reference's source equals SCREEN_SHARE. This checks the kind rather than
        // taking the first element as the audio lookup does.
        derivedStateOf { trackRefs.first { ref -> ref.source == Track.Source.SCREEN_SHARE } }
    }
    return screeTrack
}

@Composable
fun rememberVideoTrack(participant: Participant): TrackReference {
    val trackRefs = rememberParticipantTrackReferences(
        listOf(Track.Source.CAMERA),
        setOf(Track.Source.CAMERA),
        participant,
    )

    // Rebuilt whenever trackRefs changes, because the list is the remember key.
    val videoTrack by remember(trackRefs) {
        // Throws when no reference's source equals CAMERA.
        derivedStateOf { trackRefs.first { ref -> ref.source == Track.Source.CAMERA } }
    }
    return videoTrack
}
