package roomui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import app.calls.utils.findOrCreateParticipantState
import call.room.ParticipantTile
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.util.flow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import loaders.chat.UserTask

/**
 * The tiles of the call: first the shared screens (the local participant's own share as its self
 * tile), then one camera tile per participant, the local one last. Each tile carries the user task
 * of its participant from [participants]. Follows joins, leaves and screen shares.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun rememberParticipantTiles(participants: List<UserTask>): List<ParticipantTile> {
    val room = RoomLocal.current
    val flow = remember(room, participants) {
        room::remoteParticipants.flow
            .flatMapLatest { remote ->
                val all = remote.values.toList<Participant>() + room.localParticipant
                combine(all.map { participant ->
                    participant::trackPublications.flow.map { publications ->
                        participant to publications.values.any { it.source == Track.Source.SCREEN_SHARE }
                    }
                }) { it.toList() }
            }
            .map { sharing -> participantTiles(sharing, participants) }
    }
    return flow.collectAsState(initial = emptyList()).value
}

/** Tiles of (participant, shares its screen) pairs, screens first. */
fun participantTiles(sharing: List<Pair<Participant, Boolean>>, participants: List<UserTask>): List<ParticipantTile> {
    val screens = sharing.filter { it.second }.map { (participant, _) ->
        val user = participants.findOrCreateParticipantState(participant)
        if (participant is LocalParticipant) ParticipantTile.SelfTile(participant, user)
        else ParticipantTile.ScreenTile(participant, user)
    }
    val cameras = sharing.map { (participant, _) ->
        ParticipantTile.CameraTile(participant, participants.findOrCreateParticipantState(participant))
    }
    return screens + cameras
}
