// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: track references and track state followed as Compose state, on the
// observable properties of the livekit-android SDK stand-in (io.livekit.android.util.flow). Only what
// the app calls.
package io.livekit.android.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The participant's publications of [sources], in that order; a source without one is listed as a placeholder only when in [usePlaceholders]. */
fun trackReferencesFlow(
    sources: List<Track.Source>,
    usePlaceholders: Set<Track.Source>,
    participant: Participant,
): Flow<List<TrackReference>> = participant::trackPublications.flow.map { publications ->
    sources.flatMap { source ->
        val published = publications.values.filter { it.source == source }
        when {
            published.isNotEmpty() -> published.map { TrackReference(participant, it, source) }
            source in usePlaceholders -> listOf(TrackReference(participant, null, source))
            else -> emptyList()
        }
    }
}

@Composable
fun rememberParticipantTrackReferences(
    sources: List<Track.Source>,
    usePlaceholders: Set<Track.Source>,
    participant: Participant,
): List<TrackReference> {
    val flow = remember(participant, sources, usePlaceholders) { trackReferencesFlow(sources, usePlaceholders, participant) }
    val initial = remember(participant, sources, usePlaceholders) {
        sources.flatMap { source ->
            val published = participant.trackPublications.values.filter { it.source == source }
            if (published.isNotEmpty()) published.map { TrackReference(participant, it, source) }
            else if (source in usePlaceholders) listOf(TrackReference(participant, null, source)) else emptyList()
        }
    }
    return flow.collectAsState(initial).value
}

/** The track of the reference's publication, null while none is subscribed or published. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : Track> rememberTrack(trackReference: TrackReference?): T? {
    val publication = trackReference?.publication
    val flow: Flow<Track?> = remember(publication) { publication?.let { it::track.flow } ?: flowOf(null) }
    return flow.collectAsState(publication?.track).value as? T
}

/** Whether the reference's track is muted; a placeholder counts as muted. */
@Composable
fun rememberTrackMuted(trackReference: TrackReference?): State<Boolean> {
    val publication = trackReference?.publication
    val flow: Flow<Boolean> = remember(publication) { publication?.let { it::muted.flow } ?: flowOf(true) }
    return flow.collectAsState(publication?.muted ?: true)
}
