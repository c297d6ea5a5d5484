/*
 * Serializable request body holding a list of Long ids; @JvmField exposes ids to Java as a plain
 * field.
 */
package com.belbero.model.chat.members

import kotlinx.serialization.Serializable

@Serializable
class InviteByIdsRequest(
    @JvmField
    val ids: List<Long>,
)
