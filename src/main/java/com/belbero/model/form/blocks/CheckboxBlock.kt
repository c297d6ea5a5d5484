/*
 * Defines a checkbox input block whose default output lists the values of its preselected options.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.blocks.options.CheckboxOption
import com.belbero.model.form.output.StringArrayBlockOutput
import kotlinx.serialization.Serializable

@Serializable
class CheckboxBlock(
    override val type: String,
    override val name: String,
    override val label: String,
    override val required: Boolean = false,
    override val hint: String? = null,
    val options: List<CheckboxOption>,
) : InputBlock<StringArrayBlockOutput> {
    /**
     * Keeps option order, so options a (selected), b and c (selected) give [a, c]; with nothing
     * selected the default is an empty list.
     */
    override fun prepareDefaultBlockOutput() = StringArrayBlockOutput(
        options.filter { it.selected }
            .map { it.value }
    )

}
