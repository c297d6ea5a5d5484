package participants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow

/** The room's remote participants as they are now, following joins and leaves. */
@Composable
fun latestParticipants(): List<RemoteParticipant> {
    val room = RoomLocal.current
    val flow = remember(room) { room::remoteParticipants.flow }
    return flow.collectAsState().value.values.toList()
}
