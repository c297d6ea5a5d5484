/*
 * Serializable list span holding start and end positions, a nesting level and an order.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
data class ListFormattingEntryItem(
    val start: Int,
    val end: Int,
    val level: Int,
    val order: Int,
)
