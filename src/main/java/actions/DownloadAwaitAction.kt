/*
 * Shows a non-cancelable download-progress dialog for an attachment task and turns its first
 * outcome into a DialogResult. show launches awaitDownload in the given scope and completes the
 * action's deferred with that result, so callers awaiting flow() receive a single value.
 * awaitDownload wraps the dialog in a callbackFlow where button clicks and the collected download
 * state send results. first() takes the earliest one and cancels the flow, which in turn dismisses
 * the dialog.
 */
package actions

import actions2.ActionSource
import android.content.Context
import android.widget.TextView
import app.attachment.AttachTask
import app.attachment.DownloadState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import storage.ExportMessages
import storage.LayoutRes
import storage.ViewIdRes

// Download wait dialogs

class DownloadAwaitAction(
    private val attachTask: AttachTask,
) : ActionSource<DialogResult>, DownloadActionMarker {

    /**
     * A CompletableDeferred accepts one value; any later complete call is ignored.
     */
    private val result: CompletableDeferred<DialogResult> = CompletableDeferred()

    override fun flow(): CompletableDeferred<DialogResult> = result

    /**
     * If the returned Job is cancelled before an outcome, complete is never reached and the
     * deferred stays incomplete.
     */
    fun show(context: Context, scope: CoroutineScope): Job {
        return scope.launch {
            val result = context.awaitDownload(attachTask)
            flow().complete(result)
        }
    }
}

private suspend fun Context.awaitDownload(
    attachTask: AttachTask,
): DialogResult {
    return callbackFlow {
        val dialog = MaterialAlertDialogBuilder(this@awaitDownload)
            .setTitle(ExportMessages.downloadTitle)
            .setView(LayoutRes.downloadDialog)
            .setNegativeButton(ExportMessages.cancelButton) { dialog, _ ->
                trySend(DialogResult.Cancel)
            }
            .setPositiveButton(ExportMessages.hideButton) { dialog, _ ->
                trySend(DialogResult.Hide)
            }
            .setCancelable(false)
            .create()

        // The views are looked up only after show(), once the dialog's layout is in place.
        dialog.show()

        // Runs when the flow closes, including the cancellation that first() triggers after the
        // first result, so the dialog never outlives the wait.
        invokeOnClose {
            dialog.dismiss()
        }

        val message = dialog.findViewById<TextView>(ViewIdRes.message)!!
        message.text = attachTask.data.value.name

        val progress =
            dialog.findViewById<LinearProgressIndicator>(ViewIdRes.progress)!!
        progress.isIndeterminate = false
        progress.setProgressCompat(0, false)

        val percent = dialog.findViewById<TextView>(ViewIdRes.percent)!!

        // collectLatest keeps the callbackFlow block suspended for the whole wait, and a new state
        // cancels any delay still pending from the previous one.
        attachTask.state
            .collectLatest { downloadState ->
                when (downloadState) {
                    is DownloadState.Error -> {
                        trySend(DialogResult.Error)
                    }

                    is DownloadState.WaitingDownload,
                    is DownloadState.RemoteOnly -> {
                        // A waiting state that lasts under 500 ms never switches the bar to
                        // indeterminate, because a newer state cancels this delay.
                        delay(500)
                        progress.isIndeterminate = true
                        percent.text = getString(ExportMessages.downloading)
                    }

                    is DownloadState.Downloading -> {
                        // Progress is scaled from a fraction and truncated, so 0.425 shows as 42%.
                        val percentValue =
                            (downloadState.progress * 100).toInt()
                        progress.isIndeterminate = false
                        progress.setProgressCompat(percentValue, true)
                        percent.text = "$percentValue%"
                    }

                    else -> {
                        // Every other state counts as finished: the bar is filled first, and
                        // Continue is sent 200 ms later so the full bar is briefly visible.
                        progress.isIndeterminate = false
                        progress.setProgressCompat(100, true)
                        percent.text = "100%"

                        delay(200)
                        trySend(DialogResult.Continue)
                    }
                }
            }
    }
        .catch {
            // Any exception thrown in the block, such as a failed !! view lookup, becomes an Error
            // result instead of propagating.
            emit(DialogResult.Error)
        }
        .first()
}
