/*
 * Carries the properties of one entity type inside a properties notification.
 */
package com.belbero.socket.model

import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This is not a data class, so its instances compare by reference.
 */
@Serializable
class PropertiesTrackable(
    @SerialName("entity_type")
    val entityType: EntityType,
    val properties: List<Property>,
)
