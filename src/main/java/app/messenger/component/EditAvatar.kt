package app.messenger.component

import android.net.Uri
import actions2.SnackbarAction
import datapoint.unwrapOrThrow
import storage.FileStorage

/**
 * Заменяет аватар чата: сжимает изображение, отправляет его и сбрасывает
 * [CommonChatComponent.isOpenFlow].
 *
 * @property uri URI нового изображения
 * @property component родительский компонент
 * @property chatId идентификатор чата
 */
internal class EditAvatar(
    private val uri: Uri,
    private val component: CommonChatComponent,
    private val chatId: Long,
) {

    /** Сжимает файл, вызывает `changeAvatar` и при ошибке публикует snackbar. */
    suspend fun run() {
        val fileResult = FileStorage.resolveToFile(uri)
        val result = runCatching {
            val file = fileResult.getOrThrow()
            // If compressSmall returns null, the original uncompressed file is sent instead.
            component.imageProcessor().compressSmall(file) ?: file
        }.mapCatching { file ->
            component.chatRepository().changeAvatar(chatId, file).unwrapOrThrow()
        }
        // A failure in resolving the file, compressing or changeAvatar ends in the same snackbar.
        if (result.isFailure) {
            component.actions().emit(SnackbarAction(ActionButtonKt.avatarUpdateError))
        }
        // Runs after both success and failure, so the open flag is reset either way.
        component.isOpenFlow().value = false
    }
}
