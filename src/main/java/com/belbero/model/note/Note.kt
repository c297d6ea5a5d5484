/*
 * Serializable note with its last update time and editor, plus a caption built from them.
 */
package com.belbero.model.note

import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class Note(
    val id: Long,
    val content: String,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime,
    @SerialName("last_updated_user")
    val lastUpdatedUser: User?
) {
    /**
     * Null without a last editor; otherwise display name, then dd.MM.yy, the literal в and 24-hour
     * time.
     */
    fun description(): String? {
        return lastUpdatedUser?.let { user ->
            "${user.displayName}, ${updatedAt.toString("dd.MM.yy 'в' HH:mm")}"
        }
    }
}
