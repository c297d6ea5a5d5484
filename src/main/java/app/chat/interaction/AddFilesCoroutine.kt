/*
 * Attaches the given URI list to the chat view model in one call, passing the compression flag
 * through unchanged.
 */
package app.chat.interaction

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class AddFilesCoroutine(
    private val chat: ChatViewModel,
    private val list: List<Uri>,
    private val compressed: Boolean
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        chat.attachFiles(list, compressed)
    }
}
