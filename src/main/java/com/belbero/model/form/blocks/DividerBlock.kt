/*
 * Describes a serializable form block that has a type but no name, label or output.
 */
package com.belbero.model.form.blocks

import kotlinx.serialization.Serializable

@Serializable
class DividerBlock(
    override val type: String
) : FormBlock
