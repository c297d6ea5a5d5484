/*
 * Looks up an input block's entry by the block's name in error or output maps.
 */
package com.belbero.model.form

import com.belbero.model.form.blocks.InputBlock
import com.belbero.model.form.output.BlockOutput

fun Map<String, String>.findError(inputBlock: InputBlock<*>) = this.get(inputBlock.name)

/**
 * Yields null when the entry is absent or is not of type T.
 */
inline fun <reified T : BlockOutput> Map<String, BlockOutput>.findOutput(inputBlock: InputBlock<T>) = this.get(inputBlock.name) as? T
