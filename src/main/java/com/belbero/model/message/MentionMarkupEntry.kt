/*
 * Serializable markup entry spanning start to end that carries mention attributes; its style
 * defaults to UNKNOWN.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
internal data class MentionMarkupEntry(
    override val start: Int,
    override val end: Int,
    override val style: MarkupStyle = MarkupStyle.UNKNOWN,
    val attributes: MentionAttributes
) : MarkupEntry
