/*
 * Wraps the system "create document" picker: the input Uri supplies the MIME type and a default
 * file name, and the result is the Uri the user picked. A random token per instance is added to
 * toString, so each instance has its own string.
 */
package app.contracts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID

class CreateDocumentContract(private val fileName: String? = null): ActivityResultContract<Uri, Uri?>() {
    private val token = UUID.randomUUID().toString()

    override fun createIntent(context: Context, input: Uri): Intent {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(input.toString())) ?: "*/*"
            putExtra(Intent.EXTRA_TITLE, fileName ?: input.lastPathSegment)
        }

        return intent
    }

    /**
     * The result code is not checked; a cancelled picker gives null only because its intent has no
     * data.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data

    override fun toString() = "${super.toString()}[$token]"
}
