package app.calls.utils

import app.audio.device.CallState

/**
 * As a Function2 it can be installed where a single callback is expected, then fan out to many.
 */
class AudioDeviceListeners : Function2<List<CallState>, CallState?, Unit> {

    private val listeners = mutableListOf<(List<CallState>, CallState?) -> Unit>()

    override fun invoke(devices: List<CallState>, selectedDevice: CallState?) =
        notifyListeners(devices, selectedDevice)

    fun notifyListeners(devices: List<CallState>, selectedDevice: CallState?) {
        // Listeners run in the order they were added; one added twice is called twice.
        listeners.forEach { listener ->
            listener(devices, selectedDevice)
        }
    }

    fun addListener(listener: (List<CallState>, CallState?) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Needs the same lambda instance that was added, and removes only its first occurrence.
     */
    fun removeListener(listener: (List<CallState>, CallState?) -> Unit) {
        listeners.remove(listener)
    }
}
