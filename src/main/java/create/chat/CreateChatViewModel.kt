/*
 * Backs a form that creates a chat or channel and then files it into a folder. On start it loads
 * the folders, drops the pinned and personal kinds, and preselects the one matching the given
 * folder id. create() validates the name, sends the request and, on success, moves the new chat
 * into the selected folder before returning a deeplink to it. Server errors coded for the name
 * field go to nameError, and any other error becomes a snackbar. The move step reads the shared
 * folder list and selected index, so the index must refer to the filtered list.
 */
package create.chat

import actions2.DeeplinkAction
import actions2.NoOpAction
import actions2.SnackbarAction
import actions2.UiAction
import android.content.Context
import app.navigation.BaseViewModel
import app.phone.collectFirst
import chat.folder.ChatFolderVisibility
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatRequest
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.FolderKind
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import deeplink.PlainChatDeeplink
import melvezo.FolderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import resources.ErrorMessages
import ui.views.validator.FlowValidator

class CreateChatViewModel(
    private val isChannel: Boolean,
    private val folderId: Long?
) : BaseViewModel() {

    private val context: Context by inject()
    private val chatRepository: ChatRepository by inject()
    private val shouldHideKeyboard: FolderRepository by inject()

    val loading = MutableStateFlow(true)
    val name = MutableStateFlow("")
    val nameError = MutableStateFlow<String?>(null)
    val folders = MutableStateFlow(emptyList<ChatFolder>())
    val selectedFolderIndex = MutableStateFlow(0)
    val visibility = MutableStateFlow(ChatFolderVisibility.PUBLIC)
    /**
     * The validation rules are registered through configureValidation, and create() calls
     * validate() before sending any request.
     */
    private val validator = FlowValidator(scope, context, this::configureValidation)

    init {
        scope.launch {
            // Loading stays true for result types other than Success and Error.
            when (val result = shouldHideKeyboard.allFolders()) {
                is Result.Success -> {
                    folders.value = result.value.filter {
                        it.kind != FolderKind.PINNED && it.kind != FolderKind.PERSONAL
                    }

                    // indexOfFirst gives -1 when folderId is null or absent, so an id of 7 that is
                    // missing from the list yields 0 and preselects the first folder.
                    selectedFolderIndex.value = folders.value
                        .indexOfFirst { it.id == folderId }
                        .coerceAtLeast(0)

                    loading.value = false
                }

                // Without folders the form still opens; a new chat is then opened without a move.
                is Result.Error -> loading.value = false

                else -> {}
            }
        }
    }

    private fun configureValidation(validator: FlowValidator) {
        validator.addRule(name, nameError, ErrorMessages.fieldRequired) {
            it.isNotBlank()
        }
    }

    private suspend fun moveToFolder(chatId: Long): UiAction {
        val folders = folders.collectFirst()
        val index = selectedFolderIndex.collectFirst()
        // The index points into the filtered list, not the full fetch result; with no folder to
        // offer, the chat is opened without a move.
        val folderId = folders.getOrNull(index)?.id ?: return DeeplinkAction(PlainChatDeeplink(chatId = chatId))

        // If the move fails, the chat has still been created; the user sees a snackbar and is not
        // navigated to it.
        return when (val result = shouldHideKeyboard.moveToFolder(chatId, folderId)) {
            is Result.Success -> DeeplinkAction(
                PlainChatDeeplink(
                    chatId = chatId
                )
            )

            is Result.Error -> SnackbarAction(message = result.error.message)

            else -> NoOpAction
        }
    }

    private fun handleErrors(
        error: Result.Error<Chat>,
        onTitleError: (String) -> Unit,
        onUnknown: (String) -> Unit
    ) {
        // Each API error is dispatched on its own, so one response can both set nameError and
        // trigger the unknown callback.
        error.apiErrors.errors.forEach {
            when (it.code) {
                "chat.name" -> onTitleError(it.message)
                else -> onUnknown(it.message)
            }
        }
    }

    suspend fun create(): UiAction {
        if (!validator.validate()) {
            return NoOpAction
        }

        val data = ChatRequest.chat(
            name = name.value,
            isChannel = isChannel,
            isPublic = visibility.value == ChatFolderVisibility.PUBLIC
        )

        // This stays NoOpAction when the error has no entries or only name entries, so the form
        // stays open with nameError shown.
        var result: UiAction = NoOpAction

        when (val response = chatRepository.createChat(data)) {
            is Result.Success -> {
                result = moveToFolder(response.value.id)
            }

            is Result.Error -> handleErrors(
                error = response,
                onTitleError = {
                    nameError.value = it
                },
                onUnknown = {
                    result = SnackbarAction(message = response.error.message)
                }
            )

            else -> {}
        }

        return result
    }
}
