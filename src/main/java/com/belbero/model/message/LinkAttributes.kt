/*
 * Holds a link's target URL plus optional color and preview settings.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
data class LinkAttributes(val url: String, val color: String? = null, val preview: Boolean? = null) :
    FormattingEntryAttributes
