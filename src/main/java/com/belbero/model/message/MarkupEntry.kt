/*
 * Common span contract of start, end and style, encoded through StyleBasedMarkupSerializer.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable(StyleBasedMarkupSerializer::class)
sealed interface MarkupEntry {
    val start: Int
    val end: Int
    val style: MarkupStyle
}
