/*
 * Holds a serializable form whose blocks are decoded through FormBlockSerializer; only InputBlock
 * entries produce output, which is a map keyed by block name that prepareDefaultOutput seeds and
 * isOutputValid checks.
 */
package com.belbero.model.form

import com.belbero.model.form.blocks.FormBlock
import com.belbero.model.form.blocks.InputBlock
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.serializers.FormBlockSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FormData(
    val title: String,
    val blocks: List<@Serializable(with = FormBlockSerializer::class) FormBlock>,

    @SerialName("close_text")
    val closeText: String,

    @SerialName("submit_text")
    val submitText: String,
) {
    fun isOutputValid(output: Map<String, BlockOutput>): Boolean {
        val inputBlocks = this.blocks.filterIsInstance<InputBlock<*>>()

        // A block with no entry in the map gets null, and a form without input blocks counts as
        // valid.
        return inputBlocks.isEmpty() || inputBlocks.all { it.isOutputValid(output[it.name]) }
    }

    /**
     * If two input blocks share a name, the later block's default replaces the earlier one.
     */
    fun prepareDefaultOutput(): Map<String, BlockOutput> = blocks.filterIsInstance<InputBlock<*>>().associate {
        it.name to it.prepareDefaultBlockOutput()
    }
}
