// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: runs a block each time the livekit-android SDK stand-in's Room reaches
// a state. Only what the app calls.
package io.livekit.android.compose.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.livekit.android.room.Room
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter

@Composable
fun HandleRoomState(
    state: Room.State,
    room: Room,
    onState: (suspend CoroutineScope.(Room, Room.State) -> Unit)?,
) {
    if (onState == null) return
    LaunchedEffect(room, state, onState) {
        room::state.flow.filter { it == state }.collect { onState(this, room, it) }
    }
}
