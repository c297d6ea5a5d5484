/*
 * Declares the sealed root of all form block types, which is decoded by FormBlockSerializer.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.serializers.FormBlockSerializer
import kotlinx.serialization.Serializable

@Serializable(with = FormBlockSerializer::class)
sealed interface FormBlock {
    /**
     * Every block must supply this string.
     */
    val type: String
}
