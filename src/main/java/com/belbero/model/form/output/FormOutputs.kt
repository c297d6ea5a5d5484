/*
 * Stores outputs by block name and looks each one up through its input block.
 */
package com.belbero.model.form.output

import com.belbero.model.form.blocks.InputBlock

class FormOutputs(private val map: Map<String, BlockOutput> = emptyMap()) {
    operator fun <O : BlockOutput> get(block: InputBlock<O>): O? = map[block.name] as? O
}
