/*
 * Serializable sender of a notification. The image fields stay private in the serialized form and
 * are combined into one circle avatar object.
 */
package com.belbero.messenger.notification.model

import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.CircleAvatarImage
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class NotificationSender(
    val id: Long,
    val name: String,
    private val imageUrl: String? = null,
    private val avatarColor: AvatarColor? = null,
    private val avatarLetters: String? = null,
) {

    /**
     * Skipped by serialization. The initializer rebuilds it from the three stored fields whenever
     * an instance is built, including after decoding.
     */
    @Transient
    val avatar = CircleAvatarImage(
        imageUrl,
        avatarLetters,
        avatarColor
    )

}
