/*
 * Avatar image with an optional URL, letters, color, resource placeholder and thumbnail. When no
 * image is loaded, placeholder builds a LetterDrawable from the letters and color.
 */
package com.belbero.model.images.preset

import android.content.Context
import android.net.Uri
import app.phone.hashCodeOf
import com.belbero.model.images.Image
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.drawable.LetterDrawable
import com.belbero.model.images.modifier.DrawablePlaceholder
import com.belbero.model.images.modifier.ResPlaceholder
import com.belbero.model.images.modifier.ThumbPlaceholder

open class AvatarImage(
    url: String?,
    val letters: String? = null,
    val color: AvatarColor? = null,
    override val placeholder: Int = 0,
    override val thumbImage: Image? = null
) : Image, DrawablePlaceholder, ResPlaceholder, ThumbPlaceholder {
    override val uri = if (url != null) Uri.parse(url) else null
    /**
     * The key is the parsed URI's string form, and it is null when no URL is given.
     */
    override val key = uri?.toString()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Color is compared by identity; hashCode uses only letters, color and uri, which equal
        // objects always share.
        if (other is AvatarImage)
            return letters == other.letters
                    && color === other.color
                    && uri == other.uri
                    && placeholder == other.placeholder
                    && thumbImage == other.thumbImage
        return false
    }

    override fun hashCode() = hashCodeOf(letters, color, uri)

    override fun toString(): String {
        return "AvatarImage(letters=$letters, color=$color, url=${uri?.buildUpon()?.clearQuery()?.build()})"
    }

    /**
     * Only letters and color carry over; placeholder resets to 0 and thumbImage to null.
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
