/*
 * Saves the given Uri to Downloads through the activity and completes the action's deferred with
 * the returned Result before show returns, so awaiting callers get success or failure.
 */
package actions

import actions2.ActionSource
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred
import storage.FileStorage

class OpenUriAction(
    private val uri: Uri
) : ActionSource<Result<Unit>>, DownloadActionMarker {
    private val result: CompletableDeferred<Result<Unit>> = CompletableDeferred()

    override fun flow(): CompletableDeferred<Result<Unit>> = result

    fun show(activity: AppCompatActivity) {
        val result = FileStorage.saveToDownloads(
            uri = uri,
            activity = activity
        )

        flow().complete(result)
    }
}
