/*
 * A serializable Mention for users: nickname may be missing and becomes null, but the is_member
 * key is required.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserMention(
    val id: Long,
    val snippet: String,
    val nickname: String? = null,
    @SerialName("is_member")
    val isMember: Boolean
) : Mention
