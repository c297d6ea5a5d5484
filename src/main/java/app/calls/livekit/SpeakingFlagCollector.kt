/*
 * Mirrors each emitted boolean into the shared Compose speaking flag, in emission order.
 */
package app.calls.livekit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class SpeakingFlagCollector(private val isSpeaking: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isSpeaking.value = value
    }
}
