/*
 * Serializable form block pairing text with markup entries, each read and written through
 * StyleBasedMarkupSerializer.
 */
package com.belbero.model.form.blocks

import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.StyleBasedMarkupSerializer
import kotlinx.serialization.Serializable

/**
 * Markup defaults to an empty list when left out.
 */
@Serializable
class MarkupBlock(
    override val type: String,
    val text: String,
    val markup: List<
            @Serializable(with = StyleBasedMarkupSerializer::class)
            MarkupEntry> = emptyList()
) : FormBlock
