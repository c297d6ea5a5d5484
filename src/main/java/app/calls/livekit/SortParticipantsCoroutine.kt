/*
 * Owns the sorted remote-participant list by consuming transforms from the sortOrder channel one
 * at a time. Each function is applied to the current value and its result replaces it, so
 * transforms from several senders compose in arrival order.
 */
package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow

class SortParticipantsCoroutine(
    private val sortOrder: Channel<(List<RemoteParticipant>) -> List<RemoteParticipant>>,
    private val sortedParticipants: MutableState<List<RemoteParticipant>>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        sortOrder.receiveAsFlow().collect(SortedListCollector(sortedParticipants))
    }

    class SortedListCollector(private val sortedParticipants: MutableState<List<RemoteParticipant>>) :
        FlowCollector<(List<RemoteParticipant>) -> List<RemoteParticipant>> {
        override suspend fun emit(value: (List<RemoteParticipant>) -> List<RemoteParticipant>) {
            // toList stores a copy, so a mutable result is not shared with the state.
            sortedParticipants.value = value(sortedParticipants.value).toList()
        }
    }
}
