/*
 * Caps the recent-speaker list at maxSpeakers while letting new voices in. The room's active
 * speakers are sampled every 500 ms. For each sample, a transform is sent on sortOrder that adds
 * new remote speakers to free slots, then evicts the entries that spoke least recently.
 */
package app.calls.livekit

import app.calls.utils.lastSpokeAtOrZero
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.sample

class SpeakersLimitJob(
    private val room: Room,
    private val sortOrder: Channel<(List<RemoteParticipant>) -> List<RemoteParticipant>>,
    private val maxSpeakers: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        // sample keeps only the latest value per 500 ms window, so rapid speaker changes in
        // between are dropped.
        room::activeSpeakers.flow.sample(500L)
            .collect(SpeakersLimitCollector(sortOrder, maxSpeakers))
    }

    class SpeakersLimitCollector(
        private val sortOrder: Channel<(List<RemoteParticipant>) -> List<RemoteParticipant>>,
        private val maxSpeakers: Int,
    ) : FlowCollector<List<Participant>> {
        override suspend fun emit(value: List<Participant>) {
            sortOrder.send { recentSpeakers ->
                selectSpeakers(value, maxSpeakers, recentSpeakers)
            }
        }

        private fun selectSpeakers(
            list: List<Participant>,
            maxSpeakers: Int,
            recentSpeakers: List<RemoteParticipant>,
        ): List<RemoteParticipant> {
            if (list.isEmpty()) {
                return recentSpeakers
            }

            // The local participant is filtered out here, so only remote speakers can enter the
            // list.
            val currentlySpeaking = list.filterIsInstance<RemoteParticipant>()
            val addedSpeakers = currentlySpeaking.filterNot { recentSpeakers.contains(it) }

            if (addedSpeakers.isEmpty()) {
                return recentSpeakers
            }

            // Fill free slots first, then replace the speakers who spoke least recently.
            val updated = recentSpeakers.toMutableList()
            // Example: maxSpeakers 3, list [A, B], new [C, D, E]. Slots are (3 - 2) = 1 and
            // replacements are (3 - 1) = 2, so C is appended, and D and E each overwrite the entry
            // with the smallest lastSpokeAtOrZero. A list already over the cap yields 0 slots.
            // Replacements are capped at the list size, so minBy never runs on an empty list.
            val slotsAvailable = (maxSpeakers - updated.size).coerceIn(0, addedSpeakers.size)
            val replacements = (addedSpeakers.size - slotsAvailable).coerceIn(0, updated.size)

            if (slotsAvailable != 0) {
                updated.addAll(addedSpeakers.take(slotsAvailable))
            }
            if (replacements != 0) {
                val toReplace = addedSpeakers.drop(slotsAvailable).take(replacements)
                for (newSpeaker in toReplace) {
                    val earliest = updated.minBy { p -> p.lastSpokeAtOrZero }
                    val idx = updated.indexOf(earliest)
                    if (idx != -1) {
                        updated[idx] = newSpeaker
                    }
                }
            }

            return updated
        }
    }
}
