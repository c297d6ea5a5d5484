// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. The audio handler: the room starts it
// when it connects and stops it when it leaves; AudioSwitchHandler lists and selects this device's
// audio outputs through Twilio's audioswitch, as the SDK's does. Only what the app calls.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

interface AudioHandler {
    fun start()
    fun stop()
}

class AudioSwitchHandler(private val context: Context) : AudioHandler {
    /** Told the devices and the selected one each time they change. */
    var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var audioSwitch: AudioSwitch? = null

    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice
    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()

    @Synchronized
    override fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).also {
            it.start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
            it.activate()
        }
    }

    @Synchronized
    override fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    @Synchronized
    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }
}
