package app.chat4

import android.net.Uri

/**
 * A piece of what another app shares with this one: its text or its files.
 */
sealed interface ShareContent {

    data class TextContent(val text: String) : ShareContent

    data class FilesContent(val files: List<Uri>) : ShareContent
}
