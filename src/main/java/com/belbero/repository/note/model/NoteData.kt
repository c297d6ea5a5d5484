/*
 * Note content together with the timestamp it was last updated at.
 */
package com.belbero.repository.note.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class NoteData constructor(
    val content: String,

    @Contextual
    val oldUpdatedAt: DateTime
)
