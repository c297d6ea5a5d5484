/*
 * Sets the flag true only while the participant's state is ACTIVE, and false for every other state
 * value.
 */
package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.FlowCollector

class SpeakingStateCollector(private val isSpeaking: MutableState<Boolean>) : FlowCollector<Participant.State> {
    override suspend fun emit(value: Participant.State) {
        isSpeaking.value = value == Participant.State.ACTIVE
    }
}
