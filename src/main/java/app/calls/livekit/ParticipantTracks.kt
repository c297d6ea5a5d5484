package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import gg.b_2
import io.livekit.android.room.participant.Participant
import vg.A_2

@Composable
fun rememberAudioTrack(participant: Participant): b_2 {
    val trackRefs = fg.a_2.c(
        listOf(A_2.c_2.MICROPHONE),
        setOf(A_2.c_2.MICROPHONE),
        participant,
    )
    // Keyed on trackRefs, so a new list instance rebuilds the derived state. first() throws if the
    // list is empty.
    val firstTrack by remember(trackRefs) {
        derivedStateOf { trackRefs.first() }
    }
    return firstTrack
}

@Composable
fun rememberScreenTrack(participant: Participant): b_2 {
    val trackRefs = fg.a_2.c(
        listOf(A_2.c_2.SCREEN_SHARE),
        setOf(A_2.c_2.SCREEN_SHARE),
        participant,
    )
    val screeTrack by remember(trackRefs) {
        // Throws if no reference's b() equals SCREEN_SHARE. This checks the kind rather than
        // taking the first element as the audio lookup does.
        derivedStateOf { trackRefs.first { ref -> ref.b() == A_2.c_2.SCREEN_SHARE } }
    }
    return screeTrack
}

@Composable
fun rememberVideoTrack(participant: Participant): b_2 {
    val trackRefs = fg.a_2.c(
        listOf(A_2.c_2.CAMERA),
        setOf(A_2.c_2.CAMERA),
        participant,
    )

    val videoTrack by remember(trackRefs) {
        // Throws when no reference's b() equals CAMERA.
        derivedStateOf { trackRefs.first { ref -> ref.b() == A_2.c_2.CAMERA } }
    }
    return videoTrack
}
