/*
 * Opens the upload dialog and hands any picked URIs and the send-as-file choice to the view model;
 * a camera permission denial opens the permission dialog instead.
 */
package app.chat.interaction

import co.quateto.messenger.ChatScreen
import app.navigation.viewContext
import app.attachments.PermissionDialog
import com.belbero.files.external.UploadDialog

internal suspend fun pickFilesHandler(chatScreen: ChatScreen) {
    // With no view context, no dialog is opened.
    val context = chatScreen.viewContext ?: return
    val result = UploadDialog.selectFiles(context)

    if (result.isSuccess) {
        val uploadSource = result.getOrThrow()
        chatScreen.viewModel.attachFiles(
            uris = uploadSource.uris,
            sendAsFile = uploadSource.sendAsFile
        )
    }

    val error = result.exceptionOrNull()

    if (error != null && error is UploadDialog.CameraPermissionDeniedException) {
        chatScreen.handleAction(PermissionDialog)
    }
}
