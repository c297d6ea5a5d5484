package app.notes.di

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import app.R

/**
 * The chat note screen's layout.
 */
object ViewIdRes {
    @LayoutRes val noteLayout: Int = R.layout.screen_note
}

/**
 * The views of the chat note screen: its toolbar, the text editor, the scrolling content around
 * it and the empty state shown until the note is loaded.
 */
object ViewIds {
    @IdRes val toolbar: Int = R.id.note_toolbar
    @IdRes val editor: Int = R.id.note_editor
    @IdRes val content: Int = R.id.note_content
    @IdRes val emptyState: Int = R.id.note_empty_state
}
