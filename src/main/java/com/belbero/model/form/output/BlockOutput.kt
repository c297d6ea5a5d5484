/*
 * This is the common type for a form block's answer, and each answer reports whether it holds
 * nothing.
 */
package com.belbero.model.form.output

import com.belbero.model.form.serializers.BlockOutputSerializer
import kotlinx.serialization.Serializable

@Serializable(with = BlockOutputSerializer::class)
sealed interface BlockOutput {
    val isEmpty: Boolean
}
