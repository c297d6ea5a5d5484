// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. A room joins a call of the in-process
// LiveKit server stand-in (stublivekit.LiveKitServer) with a join token that server issued; the
// call's other rooms are its remote participants, with join, leave and mute events. Only what the
// app calls.
package io.livekit.android.room

import io.livekit.android.audio.AudioHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowDelegate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import stublivekit.LiveKitServer

sealed class RoomException(message: String) : Exception(message) {
    class ConnectException(message: String) : RoomException(message)
}

class Room internal constructor(val audioHandler: AudioHandler) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }

    var state: State by FlowDelegate(State.DISCONNECTED)
        private set
    val localParticipant = LocalParticipant(this)
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> by FlowDelegate(emptyMap())
        private set
    val activeSpeakers: List<Participant> by FlowDelegate(emptyList())

    var adaptiveStream = false
    var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    var videoTrackCaptureDefaults = LocalVideoTrackOptions()
    var audioTrackPublishDefaults = AudioTrackPublishDefaults()
    var videoTrackPublishDefaults = VideoTrackPublishDefaults()
    var e2eeOptions: E2EEOptions? = null

    /** Joins the call that [token] was issued for; a token the server did not issue is refused. */
    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        val others = LiveKitServer.join(token, this) { identity, name ->
            localParticipant.identity = Participant.Identity(identity)
            localParticipant.name = name
        }
        if (others == null) {
            state = State.DISCONNECTED
            val error = RoomException.ConnectException("Failed to connect to $url: the server refused the token (401)")
            bus.tryEmit(RoomEvent.FailedToConnect(this, error))
            throw error
        }
        localParticipant.state = Participant.State.ACTIVE
        others.forEach { other ->
            participantJoined(other.localParticipant)
            other.participantJoined(localParticipant)
        }
        audioHandler.start()
        state = State.CONNECTED
        bus.tryEmit(RoomEvent.Connected(this))
    }

    /** Leaves the call: its other rooms see this participant go; this room is told why it ended. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        val identity = localParticipant.identity
        LiveKitServer.leave(this).forEach { it.participantLeft(identity) }
        remoteParticipants.keys.toList().forEach(::participantLeft)
        audioHandler.stop()
        localParticipant.state = Participant.State.DISCONNECTED
        state = State.DISCONNECTED
        bus.tryEmit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    /** Leaves the call, if still in it; this room is not used again. */
    fun release() = disconnect()

    /** This room's participant published, muted, unmuted or unpublished [publication]. */
    internal fun localTrackChanged(publication: TrackPublication, removed: Boolean) {
        if (state != State.CONNECTED) return
        if (!removed) emitMute(publication, localParticipant)
        LiveKitServer.others(this).forEach { it.remoteTrackChanged(localParticipant, publication, removed) }
    }

    private fun remoteTrackChanged(from: Participant, publication: TrackPublication, removed: Boolean) {
        val remote = remoteParticipants[from.identity] ?: return
        remote.follow(publication, removed)?.let { emitMute(it, remote) }
    }

    private fun emitMute(publication: TrackPublication, participant: Participant) {
        bus.tryEmit(
            if (publication.muted) RoomEvent.TrackMuted(this, publication, participant)
            else RoomEvent.TrackUnmuted(this, publication, participant)
        )
    }

    private fun participantJoined(other: Participant) {
        val identity = other.identity ?: return
        val remote = RemoteParticipant(identity, other.name)
        other.trackPublications.values.forEach { remote.follow(it, removed = false) }
        remote.state = Participant.State.ACTIVE
        remoteParticipants = remoteParticipants + (identity to remote)
        bus.tryEmit(RoomEvent.ParticipantConnected(this, remote))
    }

    private fun participantLeft(identity: Participant.Identity?) {
        val remote = remoteParticipants[identity ?: return] ?: return
        remoteParticipants = remoteParticipants - identity
        remote.state = Participant.State.DISCONNECTED
        bus.tryEmit(RoomEvent.ParticipantDisconnected(this, remote))
    }
}
