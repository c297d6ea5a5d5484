/*
 * Serializable form block holding only a type tag and a text string.
 */
package com.belbero.model.form.blocks

import kotlinx.serialization.Serializable

@Serializable
class PlainTextBlock(
    override val type: String,
    val text: String
) : FormBlock
