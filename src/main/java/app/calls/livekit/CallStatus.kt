package app.calls.livekit

import android.content.Context
import app.di6.ColorTokens
import app.di6.StringResIds
import com.twilio.audioswitch.AudioDevice

// A missing device is shown like the earpiece.
fun AudioDevice?.iconRes(): Int = when (this) {
    is AudioDevice.BluetoothHeadset -> ColorTokens.Neutral
    is AudioDevice.Speakerphone -> ColorTokens.Warning
    is AudioDevice.Earpiece -> ColorTokens.Error
    is AudioDevice.WiredHeadset -> ColorTokens.Neutral
    null -> ColorTokens.Error
}

/**
 * Only a non-null device other than the earpiece counts as active, so the speaker and headsets are active.
 */
fun AudioDevice?.isActive(): Boolean = this !is AudioDevice.Earpiece && this != null

/**
 * Speaker and earpiece use localized strings. Every other device falls back to its name.
 */
fun AudioDevice.describe(context: Context): String = when (this) {
    is AudioDevice.Speakerphone -> context.getString(StringResIds.CallRinging)
    is AudioDevice.Earpiece -> context.getString(StringResIds.CallEnded)
    else -> this.name
}
