/*
 * Fallback form block that carries only a type, "unknown" by default.
 */
package com.belbero.model.form.blocks

import kotlinx.serialization.Serializable

@Serializable
class UnknownBlock(
    override val type: String = "unknown"
) : FormBlock
