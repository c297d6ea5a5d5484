package app.livekit.transport

import trackconfig.RoomEventListener
import trackconfig.RoomListener
import roomconfig.ItemListBuilder
import roomconfig.RoomOption
import roomconfig.RoomOptionsExtra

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
