package app.calls.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that calls [onScreenOff] when it receives [Intent.ACTION_SCREEN_OFF].
 */
class ScreenOffReceiver(private val onScreenOff: () -> Unit) : BroadcastReceiver() {
    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Any other action is ignored, and [onScreenOff] is not called for it.
        if (intent.action != Intent.ACTION_SCREEN_OFF) return

        onScreenOff()
    }
}
