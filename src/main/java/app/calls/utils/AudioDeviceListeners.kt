/*
 * Fans one device-change callback out to many subscribers. The object itself is the two-argument
 * function handed to the audio switch, and each invocation forwards the device list and selected
 * device to every registered listener in the order they were added.
 */
package app.calls.utils

import com.twilio.audioswitch.AudioDevice

class AudioDeviceListeners : Function2<List<AudioDevice>, AudioDevice?, Unit> {

    private val listeners = mutableListOf<(List<AudioDevice>, AudioDevice?) -> Unit>()

    override fun invoke(devices: List<AudioDevice>, selectedDevice: AudioDevice?) =
        notifyListeners(devices, selectedDevice)

    fun notifyListeners(devices: List<AudioDevice>, selectedDevice: AudioDevice?) {
        listeners.forEach { listener ->
            listener(devices, selectedDevice)
        }
    }

    fun addListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        // Removal matches by equality, so pass the same lambda instance that was added; an
        // identical-looking new lambda removes nothing.
        listeners.remove(listener)
    }
}
