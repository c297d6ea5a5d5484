/*
 * Lets a picked list of URIs be passed as a plain function, forwarding it to
 * ChatViewModel.addAttachments.
 */
package app.chat.interaction

import android.net.Uri

internal class FileAdder(private val receiver: ChatViewModel) : (List<Uri>) -> Unit {
    override fun invoke(files: List<Uri>) {
        receiver.addAttachments(list = files)
    }

}
