/*
 * Loads one note by id into noteState and contentState, lets the editor change contentState, and
 * writes the text back through the repository on save. subtitle combines both flows to show either
 * the note's description or an unsaved-changes label. A failed load leaves noteState null and
 * emits a snackbar action on events.
 */
package note.screen

import android.content.Context
import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.notes.di.LayoutRes
import com.belbero.model.note.Note
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject
import repository.note.NoteRepository

class NoteViewModel(
    private val noteId: Long,
) : BaseViewModel() {
    private val repository by inject<NoteRepository>()
    private val appContext by inject<Context>()

    val noteState = MutableStateFlow<Note?>(null)
    val contentState = MutableStateFlow("")

    val events = MutableSharedFlow<UiAction>()

    /**
     * Example: with note content "abc" and editor text "abc", the subtitle is the description, or
     * "" if there is none; editing the text to "abcd" switches it to the unsaved-changes string.
     */
    val subtitle: Flow<String> = combine(noteState, contentState) { note, content ->
        when {
            note == null -> ""
            note.content == content -> note.description() ?: ""
            else -> appContext.getString(LayoutRes.unsavedChanges)
        }
    }

    init {
        scope.launch {
            // Both flows start from the loaded content, so subtitle and save see no change until
            // the user edits.
            when (val result = repository.chatNote(noteId)) {
                is Result.Success -> {
                    noteState.value = result.value
                    contentState.value = result.value.content
                }

                else -> events.emit(SnackbarAction(LayoutRes.saveFailed))
            }
        }
    }

    fun save() {
        // NonCancellable: the screen saves as it closes, and its destroy would cancel the request.
        scope.launch(Dispatchers.IO + NonCancellable) {
            // Skips the write when the text matches the loaded note; a screen whose load failed
            // compares "" with "" and saves nothing.
            if ((noteState.value?.content ?: "") == contentState.value) return@launch

            // Each write sends the current time along with the text.
            repository.saveNote(noteId, contentState.value, DateTime.now())
        }
    }
}
