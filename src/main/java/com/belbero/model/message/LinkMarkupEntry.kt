/*
 * Describes a serializable link span from start to end, with link attributes; style falls back to
 * UNKNOWN when omitted.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
data class LinkMarkupEntry(
    override val start: Int,
    override val end: Int,
    override val style: MarkupStyle = MarkupStyle.UNKNOWN,
    val attributes: LinkAttributes
) : MarkupEntry
