/*
 * Acts as a device-change callback that ignores the device list and writes only the selected
 * device, which may be null, into the shared state.
 */
package app.call.controls

import androidx.compose.runtime.MutableState
import com.twilio.audioswitch.AudioDevice

internal class DeviceChangeListener(
    private val state: MutableState<AudioDevice?>
) : (List<AudioDevice>, AudioDevice?) -> Unit {
    override fun invoke(
        devices: List<AudioDevice>,
        selectedAudioDevice: AudioDevice?
    ) {
        state.setAudioDeviceState(
            selectedAudioDevice
        )
    }
}
