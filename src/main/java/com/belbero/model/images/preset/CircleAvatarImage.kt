/*
 * Avatar image tagged Circled, with an optional URL, letters, color and resource placeholder. Its
 * placeholder is a LetterDrawable built from the letters and color. It has no thumbnail.
 */
package com.belbero.model.images.preset

import android.content.Context
import android.net.Uri
import app.phone.hashCodeOf
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.drawable.LetterDrawable
import com.belbero.model.images.Image
import com.belbero.model.images.modifier.Circled
import com.belbero.model.images.modifier.DrawablePlaceholder
import com.belbero.model.images.modifier.ResPlaceholder

open class CircleAvatarImage(
    url: String?,
    val letters: String? = null,
    val color: AvatarColor? = null,
    override val placeholder: Int = 0
) : Image, DrawablePlaceholder, ResPlaceholder, Circled {
    override val uri = if (url != null) Uri.parse(url) else null
    /**
     * The key is the parsed URI's string, and null when no URL is given.
     */
    override val key = uri?.toString()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Color is compared by identity; the hash uses a subset of the compared fields, so equal
        // objects hash equally.
        if (other is CircleAvatarImage)
            return letters == other.letters
                    && color === other.color
                    && uri == other.uri
                    && placeholder == other.placeholder
        return false
    }

    override fun hashCode() = hashCodeOf(letters, color, uri)

    override fun toString(): String {
        return "AvatarImage(letters=$letters, color=$color, url=${uri?.buildUpon()?.clearQuery()?.build()})"
    }

    /**
     * Returns a plain AvatarImage, not a CircleAvatarImage, keeping only letters and color.
     */
    fun updateUrl(url: String?): AvatarImage {
        return AvatarImage(url, letters, color)
    }

    /**
     * Missing letters become "?" and a missing color becomes AvatarColor.DEFAULT.
     */
    override fun placeholder(context: Context): LetterDrawable {
        return LetterDrawable(
            context,
            letters ?: "?",
            color ?: AvatarColor.DEFAULT
        )
    }

}
