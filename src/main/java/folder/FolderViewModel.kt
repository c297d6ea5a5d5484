/*
 * Loads a chat folder's title for editing, then saves or deletes the folder through the repository
 * and reports each outcome as a UI action. Loading starts as soon as the view model is built;
 * title, titleError and loading are state the UI observes, while events carries one-off actions:
 * EmptyAction after a successful save or delete, and SnackbarAction for failures.
 */
package folder

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import com.belbero.model.folder.ChatFolder
import com.belbero.networking.ApiError
import datapoint.Result
import melvezo.FolderRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class FolderViewModel(private val folderId: Long) : BaseViewModel() {

    private val repository by inject<FolderRepository>()

    val title = MutableStateFlow("")
    val titleError = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(true)
    /**
     * With no replay or buffer, an emit here is dropped if no collector is active when it is sent.
     */
    val events = MutableSharedFlow<UiAction>()

    init {
        scope.launch {
            // -1 stands for a folder that does not exist yet, so there is nothing to load
            if (folderId == -1L) {
                loading.value = false
            } else {
                val data = repository.fetchFolder(folderId)
                // A successful load sets the title; either way loading is cleared, and a failed
                // load reports its error.
                if (data is Result.Success) {
                    title.value = data.value.title
                    loading.value = false
                } else if (data is Result.Error) {
                    loading.value = false
                    events.emit(SnackbarAction(message = data.error.message))
                }
            }
        }
    }

    /**
     * Runs in the caller's coroutine rather than on scope, so the caller waits for the delete to
     * finish.
     */
    suspend fun delete() {
        val result = repository.deleteFolder(folderId)
        if (result is Result.Success) {
            events.emit(EmptyAction)
        } else if (result is Result.Error) {
            events.emit(SnackbarAction(message = result.error.message))
        }
    }

    /**
     * Sends whatever title holds at call time and returns the launched Job.
     */
    fun save() = scope.launch {
        val result = repository.createOrEditFolder(folderId, title.value)
        if (result is Result.Success) {
            events.emit(EmptyAction)
        } else if (result is Result.Error) {
            handleErrors(
                error = result,
                onTitleError = { msg -> titleError.value = msg },
                onUnknown = { events.emit(SnackbarAction(message = result.error.message)) }
            )
        }
    }

    private suspend fun handleErrors(
        error: Result.Error<ChatFolder>,
        onTitleError: (String) -> Unit,
        onUnknown: suspend (String) -> Unit
    ) {
        // Errors are handled one at a time, so two unmatched errors give two snackbars, and an
        // empty list gives no feedback at all.
        error.apiErrors.forEach { apiError: ApiError ->
            if (apiError.code == "menu_folder.title") {
                onTitleError.invoke(apiError.message)
            } else {
                onUnknown.invoke(error.message.orEmpty())
            }
        }
    }
}
