package app.calls.livekit

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.FlowCollector

class ScreenShareCollector(private val screenShareParticipants: MutableState<List<Participant>>) : FlowCollector<kg.f_2> {
    override suspend fun emit(value: kg.f_2) {
        // Adding never checks for duplicates, and removal drops only the first matching entry;
        // events for other sources leave the list unchanged.
        if (value is kg.f_2.u_2 && value.b().f() == vg.A_2.c_2.SCREEN_SHARE) {
            screenShareParticipants.value = screenShareParticipants.value + value.a()
        } else if (value is kg.f_2.A_2) {
            if (value.b().f() == vg.A_2.c_2.SCREEN_SHARE) {
                screenShareParticipants.value = screenShareParticipants.value - value.a()
            }
        }
    }
}
