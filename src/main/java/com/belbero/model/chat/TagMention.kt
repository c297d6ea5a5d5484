/*
 * A serializable Mention for tags; decoding needs every field present.
 */
package com.belbero.model.chat

import kotlinx.serialization.Serializable

@Serializable
class TagMention(
    val id: Long,
    val snippet: String,
    val color: String,
) : Mention
