package com.belbero.model.message

import kotlinx.serialization.Serializable

/** Attributes for lists in message formatting text. */
@Serializable
data class ListAttributes(
	/** The items of the list. */
	val items: List<ListFormattingEntryItem>,
) : FormattingEntryAttributes
