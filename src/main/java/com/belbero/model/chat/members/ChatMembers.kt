/*
 * Serializable pair of member users and group tags; both lists are required keys in the JSON, with
 * no defaults.
 */
package com.belbero.model.chat.members

import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatMembers(
    val members: List<User>,
    @SerialName("group_tags")
    val groupTags: List<Tag>,
) {
    /**
     * True only when both lists have entries, so members present with no group tags still yields
     * false.
     */
    fun isNotEmpty() = members.isNotEmpty() && groupTags.isNotEmpty()
}
