package app.notes.di

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the chat note screen: the subtitle shown while the text differs from the stored note,
 * and the message shown when the note cannot be loaded.
 */
object LayoutRes {
    @StringRes val unsavedChanges: Int = R.string.note_unsaved_changes
    @StringRes val saveFailed: Int = R.string.note_save_failed
}
