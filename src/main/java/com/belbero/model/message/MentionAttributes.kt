/*
 * Serializable mention attributes that default to id -1 and the UNKNOWN type when absent.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
internal data class MentionAttributes(
    val id: Long = -1L,
    val type: MarkupMentionType = MarkupMentionType.UNKNOWN
) : FormattingEntryAttributes
