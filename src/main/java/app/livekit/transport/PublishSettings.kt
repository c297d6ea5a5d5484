package app.livekit.transport

import io.livekit.android.room.participant.VideoTrackPublishDefaults as RoomEventListener
import io.livekit.android.room.participant.AudioTrackPublishDefaults as RoomListener
import io.livekit.android.room.track.ScreenSharePresets as ItemListBuilder
import io.livekit.android.room.track.LocalAudioTrackOptions as RoomOption
import io.livekit.android.room.track.LocalVideoTrackOptions as RoomOptionsExtra

class PublishSettings {
    var roomOptions: RoomOption = RoomOption()

    var trackOptions: RoomListener = RoomListener()

    var audioCapture: RoomOptionsExtra = RoomOptionsExtra()

    /**
     * Video capture starts from the ORIGINAL preset parameters, while audio capture starts from
     * plain defaults.
     */
    var videoCapture: RoomOptionsExtra = RoomOptionsExtra(true, captureParams = ItemListBuilder.ORIGINAL.capture)

    var encoding: RoomEventListener = RoomEventListener(ItemListBuilder.ORIGINAL.encoding)

    /**
     * Kept separate from encoding, which starts from the ORIGINAL preset.
     */
    var defaultEncoding: RoomEventListener = RoomEventListener()

    private var ready = false

    /**
     * This is a read-only view; only this class can change ready.
     */
    val isReady: Boolean get() = ready
}
