/*
 * Undoes the user-leave-hint registration made for PiP. On dispose it looks the activity up again
 * from the context and removes the same Runnable instance that was added.
 */
package app.calls.utils

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import app.extensions.android.findAppCompatActivity

internal class PipLeaveDisposable(
    private val context: Context,
    private val listener: Runnable,
) : DisposableEffectResult {
    override fun dispose() {
        // If no AppCompat activity is found, nothing is removed.
        val activity = context.findAppCompatActivity() ?: return
        activity.removeOnUserLeaveHintListener(listener)
    }
}
