package chat.dialog

import android.content.Context
import android.net.Uri
import app.images2.ImageProcessor
import com.belbero.files.external.UploadDialog
import com.belbero.repository.chat.ChatRepository
import datapoint.unwrapOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import storage.FileStorage

/** What the chat photo dialog came to: the picked image is the chat's photo now, or it failed. */
sealed class ChatDialogResult {
    object AvatarChanged : ChatDialogResult()

    class Failed(val error: Throwable?) : ChatDialogResult()
}

/** Sets a chat's photo from a picked image: the file is resolved, shrunk and sent. */
class ChatDialogRepository : KoinComponent {
    private val chatRepository: ChatRepository by inject()
    private val imageProcessor: ImageProcessor by inject()

    suspend fun changeAvatar(chatId: Long, uri: Uri): Result<Unit> = runCatching {
        val file = FileStorage.resolveToFile(uri).getOrThrow()
        // Without a smaller copy the original file is sent.
        chatRepository.changeAvatar(chatId, imageProcessor.compressSmall(file) ?: file).unwrapOrThrow()
        Unit
    }
}

/**
 * Lets the user pick the chat's new photo (camera or gallery) and sets it. A pick the user
 * cancels reports nothing; every other outcome goes to onResult.
 */
fun openChatDialog(
    context: Context,
    scope: CoroutineScope,
    chatId: Long,
    repository: ChatDialogRepository,
    onResult: (ChatDialogResult) -> Unit,
): Job = scope.launch {
    val picked = UploadDialog.selectFiles(
        context = context,
        sources = UploadDialog.PickSource.defaultSources(),
        allowMultiple = false
    )
    if (picked.isFailure) {
        onResult(ChatDialogResult.Failed(picked.exceptionOrNull()))
        return@launch
    }
    val uri = picked.getOrThrow().uris.firstOrNull() ?: return@launch
    val changed = repository.changeAvatar(chatId, uri)
    onResult(if (changed.isSuccess) ChatDialogResult.AvatarChanged else ChatDialogResult.Failed(changed.exceptionOrNull()))
}
