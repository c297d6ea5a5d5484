package app.calls.livekit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

@Composable
fun RoomScope(
    room: Room,
    audioEnabled: Boolean = false,
    videoEnabled: Boolean = false,
    config: cg.f_2? = null,
    content: @Composable (Room) -> Unit,
) {
    // This is the same instance passed in, so content and the composition local share it with the
    // caller.
    val connectedRoom = rememberLiveKitRoom(
        audioEnabled,
        videoEnabled,
        config,
        room,
    )
    CompositionLocalProvider(
        eg.b_2.c() provides connectedRoom,
    ) {
        content(connectedRoom)
    }
}

@Composable
fun rememberLiveKitRoom(
    audioEnabled: Boolean = false,
    videoEnabled: Boolean = false,
    config: cg.f_2? = null,
    room: Room,
): Room {
    // Keyed on config, so these setters run again only when a different config instance arrives. A
    // null config applies nothing.
    DisposableEffect(config) {
            room.apply {
                config?.b()?.let {
                    c1(it)
                }
                config?.h()?.let {
                    p1(it)
                }

                config?.c()?.let {
                    d1(it)
                }
                config?.i()?.let {
                    q1(it)
                }
                config?.let {
                    b1(it.a())
                }
                config?.e()
            }

        // Nothing is undone here, so applied settings remain on the room after config changes or
        // the composable leaves.
        object : DisposableEffectResult {
            override fun dispose() {
            }
        }
    }

    // Applies the microphone setting only on the first connected state.
    val audioFunction = remember(audioEnabled) {
        // This flag lives inside the remembered lambda. A changed audioEnabled builds a fresh
        // lambda and flag, so the new value is applied the next time it runs.
        var isFirstAudioSetEnabled = true
        val ret: suspend CoroutineScope.(Room, Room.c_2) -> Unit = { connectedRoom, _ ->
            if (isFirstAudioSetEnabled) {
                isFirstAudioSetEnabled = false
                connectedRoom.D0().c1(audioEnabled)
            }
        }
        ret
    }
    eg.b_2.a(Room.c_2.CONNECTED, room, room, audioFunction, onState = audioFunction)

    // Applies the camera setting only on the first connected state.
    val videoFunction = remember(videoEnabled) {
        // Same as audio: a changed videoEnabled resets the flag by rebuilding the lambda.
        var isFirstVideoSetEnabled = true
        val ret: suspend CoroutineScope.(Room, Room.c_2) -> Unit = { connectedRoom, _ ->
            if (isFirstVideoSetEnabled) {
                isFirstVideoSetEnabled = false
                connectedRoom.D0().Z0(videoEnabled)
            }
        }
        ret
    }
    eg.b_2.a(Room.c_2.CONNECTED, room, room, videoFunction, onState = videoFunction)

    return room
}
