/*
 * Keeps the shared recent-speaker list in line with room membership. Each time the room's
 * remote-participant map changes, its identity keys are extracted and a filtering transform is
 * sent on the sortOrder channel, to be applied by whichever coroutine consumes that channel. The
 * key extraction is done by two nested FlowCollector wrappers rather than flow operators:
 * IdentityKeysFlow wraps the source and its KeySetMapper forwards each map's keys. invoke suspends
 * for as long as the participant flow keeps emitting.
 */
package app.calls.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollectRecentSpeakers(
    private val room: Room,
    private val sortOrder: Channel<(List<RemoteParticipant>) -> List<RemoteParticipant>>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        val remoteParticipants = room::remoteParticipants.flow
        // Each send suspends until the channel accepts the transform, so a stalled consumer also
        // stalls this collection.
        IdentityKeysFlow(remoteParticipants).collect(RecentSpeakersCollector(sortOrder))
    }

    class RecentSpeakersCollector(
        private val sortOrder: Channel<(List<RemoteParticipant>) -> List<RemoteParticipant>>,
    ) : FlowCollector<Set<Participant.Identity>> {
        override suspend fun emit(value: Set<Participant.Identity>) {
            updateRecentSpeakers(value)
        }

        suspend fun updateRecentSpeakers(set: Set<Participant.Identity>) {
            // Drop recent speakers that are no longer among the remote participants.
            sortOrder.send { recentSpeakers ->
                recentSpeakers.filter { participant ->
                    participant.identity in set
                }
            }
        }
    }

    class IdentityKeysFlow(
        private val source: Flow<Map<Participant.Identity, RemoteParticipant>>,
    ) : Flow<Set<Participant.Identity>> {
        override suspend fun collect(collector: FlowCollector<Set<Participant.Identity>>) {
            source.collect(KeySetMapper(collector))
        }

        class KeySetMapper(
            private val collector: FlowCollector<Set<Participant.Identity>>,
        ) : FlowCollector<Map<Participant.Identity, RemoteParticipant>> {
            override suspend fun emit(value: Map<Participant.Identity, RemoteParticipant>) {
                collector.emit(value.keys)
            }
        }
    }
}
