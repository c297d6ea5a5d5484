/*
 * Holds a parent message read from JSON, where every field except user has a default, and builds a
 * one-line summary of its attachment counts and text. Equality and hashing compare timestamps by
 * millis and the user only by display name. Both use the same fields, so equal objects always hash
 * alike.
 */
package com.belbero.model.message

import com.belbero.model.message.R
import android.content.Context
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class ParentMessage(
    val id: Long = 0L,
    val text: String? = null,
    val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry> = emptyList(),
    @Contextual @SerialName("created_at")
    val createdAt: DateTime = DateTime.now(),
    @Contextual @SerialName("edited_at")
    val editedAt: DateTime? = null,
    @Contextual @SerialName("deleted_at")
    val deletedAt: DateTime? = null,
    @SerialName("images_count")
    val imagesCount: Int = 0,
    @SerialName("files_count")
    val filesCount: Int = 0,
    val user: User
) {
    /**
     * With 2 files, no images and text "hi", this builds the files pattern string, a space, then
     * "hi". The final trim drops the trailing space when the text is null or empty, and also any
     * whitespace at the ends of the text.
     */
    fun formatContent(context: Context): String {
        return StringBuilder()
            .apply {
                if (filesCount > 0) {
                    append(context.getString(
                        R.string.message_attach_count_pattern,
                        filesCount,
                        context.resources.getQuantityString(R.plurals.files, filesCount)
                    ))

                    append(" ")
                }
                if (imagesCount > 0) {
                    append(context.getString(
                        R.string.message_attach_count_pattern,
                        imagesCount,
                        context.resources.getQuantityString(R.plurals.images, imagesCount)
                    ))

                    append(" ")
                }

                append(text.orEmpty())
            }
            .toString()
            .trim()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParentMessage) return false

        // Comparing millis lets the same instant in different time zones count as equal. A null
        // editedAt is treated as 0, so it matches an edit at the epoch. Markup and deletedAt are
        // not compared.
        return id == other.id
                && text == other.text
                && createdAt.millis == other.createdAt.millis
                && (editedAt?.millis ?: 0L) == (other.editedAt?.millis ?: 0L)
                && imagesCount == other.imagesCount
                && filesCount == other.filesCount
                && user.displayName == other.user.displayName
    }

    override fun hashCode(): Int {
        // Treats null editedAt as 0, the same way equals does, because 0L.hashCode() is also 0.
        var result = id.hashCode()

        result = result * 31 + (text?.hashCode() ?: 0)
        result = result * 31 + createdAt.millis.hashCode()
        result = result * 31 + (editedAt?.millis?.hashCode() ?: 0)
        result = result * 31 + imagesCount
        result = result * 31 + filesCount
        result = result * 31 + user.displayName.hashCode()

        return result
    }

    companion object {
        /**
         * Placeholder with id -1 and an empty user. Its createdAt is fixed when the companion
         * object is first initialized.
         */
        val empty: ParentMessage = ParentMessage(
            id = -1,
            user = User.empty
        )
    }
}
