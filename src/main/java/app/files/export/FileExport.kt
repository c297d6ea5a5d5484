/*
 * Lets the user pick a destination through a document-creation contract, then copies a local
 * file's bytes there and shows a saved toast.
 */
package app.files.export

import android.app.Activity
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.phone.showToastFromResource
import storage.ExportMessages
import app.contracts.CreateDocumentContract
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Used to copy the file at [fileUri] to the location returned by [CreateDocumentContract].
 */
fun copyToUri(activity: Activity, fileUri: Uri) {

    // Only the URI's path is read, so it must name a readable local file; a URI without a path
    // returns silently.
    val path = fileUri.path ?: return

    val contract = CreateDocumentContract()
    // Declared before registering so the result callback can unregister its own registry entry
    // once a result arrives.
    var unregisterExport: (() -> Unit)? = null
    // A non-AppCompat activity yields null here, which turns the launch into a no-op.
    val startFileExport = (activity as? AppCompatActivity)
        ?.activityResultRegistry
        ?.register(contract.toString(), contract) {
            unregisterExport?.invoke()
            activity.copyFileTo(path, it)
        }
    unregisterExport = { startFileExport?.unregister() }

    startFileExport?.launch(fileUri)
}

private fun Activity.copyFileTo(path: String, uri: Uri?) {
    // A null result URI means nothing is copied and no toast appears.
    uri ?: return
    applicationContext.contentResolver
        .openOutputStream(uri)
        ?.use { output ->
            File(path).inputStream().use {
                it.copyTo(output)
                showToastFromResource(ExportMessages.fileSaved)
            }
        }
}
