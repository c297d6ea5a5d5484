/*
 * Builds a chooser for picking one or many pieces of content of any type and gathers the returned
 * Uris into a list. The multiple-selection flag can be changed between launches and is read each
 * time an intent is built.
 */
package app.contracts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID
import storage.ExportMessages

class GetMultipleContentsContract(
    private var allowMultiple: Boolean = true,
    private val extraMimeTypes: Array<String> = emptyArray()
): ActivityResultContract<Unit, List<Uri>>() {
    private val sessionId = UUID.randomUUID()

    override fun createIntent(context: Context, input: Unit): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"

            if (extraMimeTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes)
            }

            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
        return Intent.createChooser(intent, context.getString(ExportMessages.chooserTitle))
    }

    /**
     * A Uri can come back both as data and inside clipData; the set keeps one copy and preserves
     * first-seen order. A null intent yields an empty list, and the result code is ignored.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = mutableSetOf<Uri>().apply {
        intent?.data?.let { add(it) }
        intent?.clipData?.let { clip ->
            (0..<clip.itemCount).map { clip.getItemAt(it).uri }.also { addAll(it) }
        }
    }.toList()

    /**
     * Only intents created after this call use the new value.
     */
    fun setAllowMultiple(allowMultiple: Boolean) {
        this.allowMultiple = allowMultiple
    }

    override fun toString(): String = "${super.toString()}[${sessionId}]"
}
