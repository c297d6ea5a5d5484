package com.belbero.model.form.blocks

import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.isNullOrEmpty

// Required blocks get a trailing "*" on their label.
fun InputBlock<*>.labelWithRequiredMark(): String = if (required) "$label*" else label

/**
 * Optional blocks accept any output; required ones reject output where isNullOrEmpty holds.
 */
fun InputBlock<*>.isBlockOutputValid(output: BlockOutput?): Boolean = !required || !output.isNullOrEmpty
