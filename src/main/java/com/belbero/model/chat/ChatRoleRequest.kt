/*
 * Serializable request body holding one ChatRole, serialized under the property name role.
 */
package com.belbero.model.chat

import kotlinx.serialization.Serializable

@Serializable
@Suppress("PropertyName")
class ChatRoleRequest(
    @JvmField val role: ChatRole,
)
