/*
 * Models a decoded search response: result lists for messages, discussions, users and group tags,
 * each with its own total count, plus optional pagination.
 */
package com.belbero.model.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty lists, zero totals and a null
 * paginate.
 */
@Serializable
internal class SearchEntries(
    @SerialName("messages") val messages: List<MessageSearchEntry> = emptyList(),
    @SerialName("total_messages") val totalMessages: Long = 0,

    @SerialName("discussions") val discussions: List<DiscussionSearchEntry> = emptyList(),
    @SerialName("total_discussions") val totalDiscussions: Long = 0,

    @SerialName("users") val users: List<UserSearchEntry> = emptyList(),
    @SerialName("total_users") val totalUsers: Long = 0,

    @SerialName("group_tags") val groupTags: List<GroupTagEntry> = emptyList(),
    @SerialName("total_group_tags") val totalGroupTags: Long = 0,

    @SerialName("paginate") val paginate: SearchPagination? = null
)
