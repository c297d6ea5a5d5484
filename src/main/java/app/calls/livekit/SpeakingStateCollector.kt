package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any value other than ACTIVE sets the flag to false.
 */
class SpeakingStateCollector(private val isSpeaking: MutableState<Boolean>) : FlowCollector<Participant.b_2> {
    override suspend fun emit(value: Participant.b_2) {
        isSpeaking.value = value == Participant.b_2.ACTIVE
    }
}
