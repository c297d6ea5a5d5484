package app.chat4

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Reads what a SEND or SEND_MULTIPLE intent of another app carries.
 */
object SharingHandler {

    /**
     * The shared text (EXTRA_TEXT) first, then the shared files (EXTRA_STREAM, or the clip data's
     * uris when the stream extra is missing); parts the intent lacks are left out.
     */
    fun parseShareContents(intent: Intent): List<ShareContent> = buildList {
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
            ?.toString()
            ?.takeIf(String::isNotBlank)
            ?.let { add(ShareContent.TextContent(it)) }

        val streams = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        }
        val files = streams.ifEmpty {
            val clip = intent.clipData ?: return@ifEmpty emptyList()
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
        if (files.isNotEmpty()) add(ShareContent.FilesContent(files))
    }
}
