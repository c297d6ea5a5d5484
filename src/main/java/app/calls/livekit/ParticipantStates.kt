package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import io.livekit.android.room.participant.Participant
import io.livekit.android.util.flow

/** Whether the participant is speaking now, as the room reports it. */
@Composable
fun Participant.rememberIsSpeaking(): Boolean {
    val flow = remember(this) { this::isSpeaking.flow }
    return flow.collectAsState().value
}

/**
 * Whether the participant has joined the call's media (state ACTIVE); until then its tile says it
 * is connecting.
 */
@Composable
fun Participant.rememberIsActive(): Boolean {
    val flow = remember(this) { this::state.flow }
    return flow.collectAsState().value == Participant.State.ACTIVE
}
