/*
 * Serializable page of user Snippets with its paginate data and an optional total user count.
 */
package com.belbero.model.chat

import com.belbero.model.Paginate
import com.belbero.model.Snippet
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list is read from the key users and the count from total_users; total stays null when that
 * key is missing.
 */
@Serializable
@Suppress("PropertyName")
class ChatUserSnippets(
    val paginate: Paginate<String>,

    @SerialName("users")
    val data: List<Snippet>,

    @SerialName("total_users")
    val total: Int? = null,
)
