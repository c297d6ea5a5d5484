/*
 * Serializable radio choice that stores its state as checked rather than selected.
 */
package com.belbero.model.form.blocks.options

import kotlinx.serialization.Serializable

@Serializable
class RadioOption(
    override val text: String,
    override val value: String,
    override val description: String? = null,
    val checked: Boolean = false
) : SelectableOption {
    /**
     * Getter-only with no backing field, so serialization writes checked and never selected.
     */
    override val selected: Boolean
        get() = checked
}
