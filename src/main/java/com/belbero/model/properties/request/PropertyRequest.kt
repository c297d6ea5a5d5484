/*
 * Holds one outgoing property update (id, untyped value, optional field), which
 * PropertyRequestSerializer encodes.
 */
package com.belbero.model.properties.request

import com.belbero.model.properties.PropertyType
import kotlinx.serialization.Serializable

@Serializable(with = PropertyRequestSerializer::class)
class PropertyRequest(
    val id: Long,
    val value: Any?,
    val field: PropertyType? = null,
) {

    companion object {
        /**
         * Wraps a single request in a list, leaving field null.
         */
        fun create(id: Long, value: Any?): List<PropertyRequest> = listOf(
            PropertyRequest(id = id, value = value)
        )
    }
}
