/*
 * Immutable pairing of an avatar image with a display name.
 */
package app.compose

import com.belbero.model.images.preset.AvatarImage

data class HeaderData(
    val image: AvatarImage,
    val displayName: String
)
