/*
 * Request body that nests the note data under the key "note".
 */
package com.belbero.repository.note.model

import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class NoteRequest constructor(
    val note: NoteData
) {
    companion object {

        /**
         * Returns only the inner NoteData, so callers must still wrap it in a NoteRequest.
         */
        fun createNoteData(content: String, oldUpdatedAt: DateTime): NoteData {
            return NoteData(
                content = content,
                oldUpdatedAt = oldUpdatedAt
            )
        }

    }
}
