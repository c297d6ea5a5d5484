/*
 * Describes one property definition decoded from JSON, where every field except id falls back to a
 * default when its key is absent.
 */
package com.belbero.model.properties

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Property(
    val id: Long,
    val name: String = "",
    val field: PropertyType = PropertyType.CUSTOM,
    @SerialName("data_type")
    val dataType: DataType = DataType.UNKNOWN,
    val hidden: Boolean = false,
    @SerialName("entity_type")
    val entityType: EntityType = EntityType.UNKNOWN,
    val required: Boolean = false,
) {
    // Built-in fields have id -1 and are addressed by their lowercase field name
    fun toPropertyId(): String = if (id == -1L) {
        // JOB_TITLE yields "job_title" here, not its serial name.
        field.name.lowercase()
    } else {
        // For example, id 42 gives "42".
        id.toString()
    }
}
