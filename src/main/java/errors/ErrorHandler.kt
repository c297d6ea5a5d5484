package errors

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import logging.Logger

/**
 * Runs a screen's action and reports its failure: an exception other than cancellation is logged
 * and its message is shown as a toast in the given context.
 */
object ErrorHandler {

    suspend fun handle(context: Context, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.logError("Screen action failed", e)
            Toast.makeText(context, e.message ?: e.javaClass.simpleName, Toast.LENGTH_SHORT).show()
        }
    }
}
