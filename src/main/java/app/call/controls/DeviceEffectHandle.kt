/*
 * Ends the effect by removing the given listener from the handler's listeners. If
 * audioDeviceListeners is null at that point, nothing is removed.
 */
package app.call.controls

import androidx.compose.runtime.DisposableEffectResult
import app.calls.utils.audioDeviceListeners
import io.livekit.android.audio.AudioSwitchHandler

internal class DeviceEffectHandle(
    private val audioSwitchHandler: AudioSwitchHandler,
    private val listener: DeviceChangeListener
) : DisposableEffectResult {

    override fun dispose() {
        audioSwitchHandler.audioDeviceListeners
            ?.removeListener(listener)
    }
}
