package app.calls.livekit

import android.content.Context
import app.di6.ColorTokens
import app.di6.StringResIds
import app.state.CallState

// A missing state is shown like an ended call.
fun CallState?.iconRes(): Int = when (this) {
    is CallState.CallStateActive -> ColorTokens.Neutral
    is CallState.CallStateRinging -> ColorTokens.Warning
    is CallState.CallStateEnded -> ColorTokens.Error
    is CallState.CallStateOther -> ColorTokens.Neutral
    null -> ColorTokens.Error
}

/**
 * Only a non-null state other than ended counts as active, so ringing and other states are active.
 */
fun CallState?.isActive(): Boolean = this !is CallState.CallStateEnded && this != null

/**
 * Ringing and ended use localized strings. Every other state falls back to displayName().
 */
fun CallState.describe(context: Context): String = when (this) {
    is CallState.CallStateRinging -> context.getString(StringResIds.CallRinging)
    is CallState.CallStateEnded -> context.getString(StringResIds.CallEnded)
    else -> this.displayName()
}
