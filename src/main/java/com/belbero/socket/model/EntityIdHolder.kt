/*
 * Serializable wrapper holding one numeric id decoded from JSON.
 */
package com.belbero.socket.model

import kotlinx.serialization.Serializable

@Serializable
class EntityIdHolder(val id: Long)
