/*
 * Puts a given LiveKit Room into composition. rememberLiveKitRoom copies any RoomOptions settings
 * onto the room and turns the microphone and camera on or off once it reaches CONNECTED. RoomScope
 * then provides that room through RoomLocal and passes it to its content, so both see the same
 * instance.
 */
package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import io.livekit.android.RoomOptions
import io.livekit.android.compose.local.HandleRoomState
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

@Composable
fun RoomScope(
    room: Room,
    audioEnabled: Boolean = false,
    videoEnabled: Boolean = false,
    config: RoomOptions? = null,
    content: @Composable (Room) -> Unit,
) {
    val connectedRoom = rememberLiveKitRoom(
        audioEnabled,
        videoEnabled,
        config,
        room,
    )
    // Inside content, RoomLocal resolves to this room.
    CompositionLocalProvider(
        RoomLocal provides connectedRoom,
    ) {
        content(connectedRoom)
    }
}

@Composable
fun rememberLiveKitRoom(
    audioEnabled: Boolean = false,
    videoEnabled: Boolean = false,
    config: RoomOptions? = null,
    room: Room,
): Room {
    // Runs again when config changes. A null config leaves the room untouched, and each nullable
    // field is copied only when set, so unset fields keep their earlier room values.
    DisposableEffect(config) {
            room.apply {
                config?.audioTrackCaptureDefaults?.let {
                    audioTrackCaptureDefaults = it
                }
                config?.videoTrackCaptureDefaults?.let {
                    videoTrackCaptureDefaults = it
                }

                config?.audioTrackPublishDefaults?.let {
                    audioTrackPublishDefaults = it
                }
                config?.videoTrackPublishDefaults?.let {
                    videoTrackPublishDefaults = it
                }
                // Copied for any non-null config, unlike the fields above, which need a value of
                // their own.
                config?.let {
                    adaptiveStream = it.adaptiveStream
                }
                config?.e2eeOptions?.let {
                    e2eeOptions = it
                }
            }

        // Nothing is undone on dispose, so the copied settings stay on the room after this effect
        // leaves.
        object : DisposableEffectResult {
            override fun dispose() {
            }
        }
    }

    // Applies the microphone setting only on the first connected state.
    val audioFunction = remember(audioEnabled) {
        // The flag is captured by the remembered lambda. A change of audioEnabled builds a new
        // lambda whose flag starts true again.
        var isFirstAudioSetEnabled = true
        // The state argument is ignored, since this handler is registered for CONNECTED only.
        val ret: suspend CoroutineScope.(Room, Room.State) -> Unit = { connectedRoom, _ ->
            if (isFirstAudioSetEnabled) {
                isFirstAudioSetEnabled = false
                connectedRoom.localParticipant.setMicrophoneEnabled(audioEnabled)
            }
        }
        ret
    }
    HandleRoomState(Room.State.CONNECTED, room, onState = audioFunction)

    // Applies the camera setting only on the first connected state.
    val videoFunction = remember(videoEnabled) {
        // Same one-shot flag as the audio handler, reset only when videoEnabled changes.
        var isFirstVideoSetEnabled = true
        val ret: suspend CoroutineScope.(Room, Room.State) -> Unit = { connectedRoom, _ ->
            if (isFirstVideoSetEnabled) {
                isFirstVideoSetEnabled = false
                connectedRoom.localParticipant.setCameraEnabled(videoEnabled)
            }
        }
        ret
    }
    HandleRoomState(Room.State.CONNECTED, room, onState = videoFunction)

    // The same instance that was passed in, now configured.
    return room
}
