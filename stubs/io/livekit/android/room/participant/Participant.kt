// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. Participants of a room: the local one
// publishes its microphone, camera and screen (tracks without media) and mutes them; each other
// room of the call (stublivekit.LiveKitServer) sees it as a remote participant with copies of those
// publications. Nobody's audio is heard here, so nobody is speaking. Only what the app calls.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import io.livekit.android.util.FlowDelegate
import java.util.UUID

open class Participant internal constructor(identity: Identity?, name: String?) {
    @JvmInline
    value class Identity(val value: String)

    enum class State { JOINING, JOINED, ACTIVE, DISCONNECTED, UNKNOWN }

    var identity: Identity? = identity
        internal set
    var name: String? = name
        internal set
    val attributes: Map<String, String> = emptyMap()
    var state: State by FlowDelegate(State.UNKNOWN)
        internal set
    val isSpeaking: Boolean by FlowDelegate(false)
    val lastSpokeAt: Long? = null

    var trackPublications: Map<String, TrackPublication> by FlowDelegate(emptyMap())
        internal set
    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = trackPublications.values.filter { it.track is VideoTrack }.map { it to it.track }

    var isMicrophoneEnabled: Boolean by FlowDelegate(false)
        private set
    var isCameraEnabled: Boolean by FlowDelegate(false)
        private set
    var isScreenShareEnabled: Boolean by FlowDelegate(false)
        private set

    /** The publications changed: the enabled flags follow them. */
    internal fun publicationsChanged() {
        fun enabled(source: Track.Source) = trackPublications.values.any { it.source == source && !it.muted }
        isMicrophoneEnabled = enabled(Track.Source.MICROPHONE)
        isCameraEnabled = enabled(Track.Source.CAMERA)
        isScreenShareEnabled = enabled(Track.Source.SCREEN_SHARE)
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean =
        setSourceEnabled(Track.Source.SCREEN_SHARE, enabled)

    /**
     * The first enable publishes a track of [source]; later ones unmute or mute it, except that a
     * screen share is unpublished when it stops. The call's rooms are told.
     */
    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = trackPublications.values.firstOrNull { it.source == source }
        when {
            publication == null && enabled -> {
                val name = source.name.lowercase()
                val track = if (source == Track.Source.MICROPHONE) object : Track(name) {} else LocalVideoTrack(name)
                val published = TrackPublication("TR_" + UUID.randomUUID(), source, track, false)
                trackPublications = trackPublications + (published.sid to published)
                room.localTrackChanged(published, removed = false)
            }
            publication != null && !enabled && source == Track.Source.SCREEN_SHARE -> {
                trackPublications = trackPublications - publication.sid
                publication.track = null
                room.localTrackChanged(publication, removed = true)
            }
            publication != null && publication.muted == enabled -> {
                publication.muted = !enabled
                room.localTrackChanged(publication, removed = false)
            }
        }
        publicationsChanged()
        return true
    }
}

class RemoteParticipant internal constructor(identity: Identity?, name: String?) : Participant(identity, name) {
    /**
     * Follows the other room's [publication] (a copy with a track of its kind); the copy when its
     * muted state changed, else null.
     */
    internal fun follow(publication: TrackPublication, removed: Boolean): TrackPublication? {
        val copy = trackPublications[publication.sid]
        val changed = when {
            removed -> {
                trackPublications = trackPublications - publication.sid
                copy?.track = null
                null
            }
            copy == null -> {
                val track = if (publication.track is VideoTrack) VideoTrack(publication.sid) else object : Track(publication.sid) {}
                trackPublications = trackPublications + (publication.sid to TrackPublication(publication.sid, publication.source, track, publication.muted))
                null
            }
            copy.muted != publication.muted -> copy.also { it.muted = publication.muted }
            else -> null
        }
        publicationsChanged()
        return changed
    }
}
