/*
 * Exposes the room's selected audio device as Compose state. The starting value is read from the
 * handler, a DeviceChangeListener writes each later selection into the same state, and
 * DeviceEffectHandle unregisters that listener when the effect is disposed.
 */
package app.call.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.calls.utils.audioDeviceListeners
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.compose.local.RoomLocal

@Composable
fun rememberAudioDevice(): AudioDevice? {
    // The room's audio handler must be an AudioSwitchHandler, or this cast throws.
    val audioSwitchHandler = RoomLocal.current.audioHandler as AudioSwitchHandler
    val selectedDevice = remember { mutableStateOf(audioSwitchHandler.selectedAudioDevice) }
    // Keyed on the handler, so a different handler disposes the old registration before a new one
    // is made.
    DisposableEffect(audioSwitchHandler) {
        // The same listener instance is registered and later removed on dispose
        val listener = DeviceChangeListener(selectedDevice)
        audioSwitchHandler.audioDeviceListeners?.addListener(listener)
        DeviceEffectHandle(audioSwitchHandler, listener)
    }

    return selectedDevice.value
}

internal fun MutableState<AudioDevice?>.setAudioDeviceState(state: AudioDevice?) {
    value = state
}
