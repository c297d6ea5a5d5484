// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: a reference to one track source of a participant of the
// livekit-android SDK stand-in, whether or not a track is published for it yet. Only what the app calls.
package io.livekit.android.compose.types

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class TrackReference(
    val participant: Participant,
    val publication: TrackPublication?,
    val source: Track.Source,
) {
    /** No track published for this source yet: the reference only holds its place. */
    fun isPlaceholder(): Boolean = publication == null
}
