/*
 * Runs LoadingDialog.withLoading in a coroutine launched with launchTagged, holding it until
 * trigger is called and at least 500 ms have passed since show.
 */
package actions2

import android.content.Context
import android.os.SystemClock
import app.dialogs.LoadingDialog
import coroutines.launchTagged
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LoadingDialogAction : ActionMarker {

    private val signal = CompletableDeferred<Unit>()

    fun trigger(): Boolean {
        return signal.complete(Unit)
    }

    fun show(context: Context, scope: CoroutineScope) {
        scope.launchTagged(this) {
            val startTime = SystemClock.elapsedRealtime()
            LoadingDialog.withLoading(context) {
                signal.await()
                val diff = SystemClock.elapsedRealtime() - startTime
                // Pads the wait to 500 ms: after 200 ms it delays 300 ms more, and past 500 ms the
                // negative delay returns at once.
                delay(500 - diff)
            }
        }
    }
}
