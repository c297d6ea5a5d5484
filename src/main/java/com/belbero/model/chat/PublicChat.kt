/*
 * Decoded summary of a public chat, holding its avatar fields, channel and membership flags and
 * member count. avatarImage packs the three avatar fields into one AvatarImage.
 */
package com.belbero.model.chat

import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicChat(
    @SerialName("id") val id: Long,
    @SerialName("avatar_color") val avatarColor: AvatarColor,
    @SerialName("avatar_letters") val avatarLetters: String,
    @SerialName("avatar_url") val avatarUrl: String?,
    @SerialName("name") val name: String,
    @SerialName("channel") val channel: Boolean,
    @SerialName("is_member") val isMember: Boolean,
    @SerialName("members_count") val membersCount: Int,
) {
    /**
     * A null avatarUrl is passed on as an empty string, so AvatarImage always gets a non-null URL
     * together with the letters and color.
     */
    fun avatarImage(): AvatarImage = AvatarImage(
        avatarUrl ?: "",
        avatarLetters,
        avatarColor
    )
}
