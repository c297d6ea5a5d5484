/*
 * Serializable checkbox choice with display text, submitted value, optional description, and a
 * selected flag that defaults to false.
 */
package com.belbero.model.form.blocks.options

import kotlinx.serialization.Serializable

@Serializable
class CheckboxOption(
    override val text: String,
    override val value: String,
    override val description: String? = null,
    override val selected: Boolean = false
) : SelectableOption
