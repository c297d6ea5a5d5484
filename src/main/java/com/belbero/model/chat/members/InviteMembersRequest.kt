/*
 * Serializable request body listing the ids of members to invite.
 */
package com.belbero.model.chat.members

import kotlinx.serialization.Serializable

@Serializable
class InviteMembersRequest(
    @JvmField
    val members: List<Long>
)
