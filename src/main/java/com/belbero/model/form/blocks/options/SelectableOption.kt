/*
 * Sealed, serializable contract for checkbox, radio and select options, so values typed as it are
 * encoded polymorphically.
 */
package com.belbero.model.form.blocks.options

import kotlinx.serialization.Serializable

@Serializable
sealed interface SelectableOption {
    val text: String
    val value: String
    val description: String?
    val selected: Boolean
}
