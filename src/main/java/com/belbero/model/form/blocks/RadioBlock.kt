/*
 * Serializable input block offering a list of options, with the first checked option as its
 * default output.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.blocks.options.RadioOption
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.StringBlockOutput
import kotlinx.serialization.Serializable

/**
 * Required defaults to false and hint to null when left out.
 */
@Serializable
class RadioBlock(
    override val type: String,
    override val name: String,
    override val label: String,
    override val required: Boolean = false,
    override val hint: String? = null,
    val options: List<RadioOption>
) : InputBlock<StringBlockOutput> {

    /**
     * Options are scanned in order; if none is checked, or the list is empty, the value is null.
     */
    override fun prepareDefaultBlockOutput() = StringBlockOutput(
        value = options.firstOrNull { it.checked }?.value
    )
}
