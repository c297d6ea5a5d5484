/*
 * Reads the handler's device-change listener back as AudioDeviceListeners, or null for another
 * type.
 */
package app.calls.utils

import io.livekit.android.audio.AudioSwitchHandler

val AudioSwitchHandler.audioDeviceListeners: AudioDeviceListeners?
    get() = audioDeviceChangeListener as? AudioDeviceListeners
