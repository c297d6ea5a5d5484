package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.scan

/** The local participant of the call's room. */
@Composable
fun localParticipant(): LocalParticipant = RoomLocal.current.localParticipant

/**
 * The participant the call shows large: a speaking remote one first, else the one shown before,
 * else the first remote one, the local participant when alone ([selectPrimarySpeaker]).
 */
@Composable
fun remoteParticipant(): Participant {
    val room = RoomLocal.current
    val flow = remember(room) {
        combine(room::remoteParticipants.flow, room::activeSpeakers.flow) { remote, _ -> remote.values.toList<Participant>() }
            .scan<List<Participant>, Participant?>(null) { current, remote -> selectPrimarySpeaker(room, current, remote) }
    }
    val initial = remember(room) { selectPrimarySpeaker(room, null, room.remoteParticipants.values.toList()) }
    return flow.collectAsState(initial).value ?: room.localParticipant
}
