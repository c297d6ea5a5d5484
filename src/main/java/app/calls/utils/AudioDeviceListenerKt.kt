package app.calls.utils

import app.audio.AudioDeviceHandler

/**
 * Null when the handler's listener is not an AudioDeviceListeners, e.g. unset or a plain lambda.
 */
fun AudioDeviceHandler.audioDeviceChangeListenerWrapper(): AudioDeviceListeners? =
    audioDeviceChangeListener as? AudioDeviceListeners
