/*
 * Markup entry for lists that carries ListAttributes alongside its span and style.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
data class ListMarkupEntry(
    override val start: Int,
    override val end: Int,
    override val style: MarkupStyle = MarkupStyle.UNKNOWN,
    val attributes: ListAttributes,
) : MarkupEntry
