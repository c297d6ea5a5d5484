/*
 * Contract for form blocks that collect input, each supplying a typed default output.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.output.BlockOutput

interface InputBlock<Output: BlockOutput>: FormBlock {

    val name: String
    /**
     * Appends an asterisk when required, so label "Name" shows as "Name*".
     */
    val labelWithRequired: String
        get() = if (required) "$label*" else label
    val label: String
    val required: Boolean
    val hint: String?

    fun isOutputValid(output: BlockOutput?): Boolean = isBlockOutputValid(output)

    fun prepareDefaultBlockOutput(): Output
}
