/*
 * Serializable form block carrying a type tag and heading text.
 */
package com.belbero.model.form.blocks

import kotlinx.serialization.Serializable

@Serializable
class HeaderBlock(
    override val type: String,
    val text: String,
) : FormBlock
