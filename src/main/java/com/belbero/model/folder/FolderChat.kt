package com.belbero.model.folder

import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A chat entry belonging to a folder.
 *
 * [pinned] is kept in memory only and is not part of the serialized form.
 */
@Serializable
data class FolderChat(
    /** Chat ID (rooms or personal). */
    val id: Long,
    val name: String,
    @SerialName("public") val public: Boolean = false,
    val personal: Boolean = false,
    @Transient @JvmField val pinned: Boolean = false,
    @JvmField val muted: Boolean = false,
    val channel: Boolean = false,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("avatar_letters") val avatarLetters: String,
    @SerialName("avatar_color") val avatarColor: AvatarColor? = null,
    /** For personal chats: the interlocutor's ID. */
    @SerialName("personal_interlocutor_id") val interlocutorId: Long? = null,
) {

    /** Builds the [AvatarImage] from this chat's avatar fields. */
    fun avatarImage(): AvatarImage =
        AvatarImage(url = avatarUrl.orEmpty(), letters = avatarLetters, color = avatarColor)
}
