/*
 * Koin module for notes, providing a note-qualified deeplink navigator, a NoteViewModel per note
 * id, a singleton Note cache and a singleton repository.
 */
package app.notes.di

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.model.note.Note
import app.navigation.DeeplinkNavigator
import note.screen.NoteViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import repository.note.NoteRepository

val noteModule = module {
    val noteQualifier = named("note")

    single<DeeplinkNavigator>(qualifier = noteQualifier) {
        NoteDeeplinkHandler()
    }

    // This is a factory, so each injection builds a new view model, and callers must pass the note
    // id as a parameter.
    factory { (noteId: Long) -> NoteViewModel(noteId) }

    single<LongKeyCache<Note>>(named(Note::class.qualifiedName ?: "")) {
        createLongKeyCache(Note::class, 7200L, -1L)
    }

    single { NoteRepository() }
}
