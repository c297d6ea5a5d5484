package paste

import android.net.Uri
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener

/**
 * Takes the files pasted into a field (from the clipboard, or inserted by the keyboard): the URIs
 * of the content go to [onFiles]; text and the rest are left to the field.
 */
class FilePasteHandler(private val onFiles: (List<Uri>) -> Unit) : OnReceiveContentListener {

    override fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? {
        val split = payload.partition { it.uri != null }
        split.first?.clip?.let { clip -> onFiles((0 until clip.itemCount).map { clip.getItemAt(it).uri }) }
        return split.second
    }

    companion object {
        fun mimeTypes() = arrayOf("image/*", "video/*", "audio/*", "application/*")
    }
}
