/*
 * Plain image made from an optional URL and a placeholder resource, with equality based on the URL
 * string.
 */
package com.belbero.model.images.preset

import android.net.Uri
import app.phone.hashCodeOf
import com.belbero.model.images.Image
import com.belbero.model.images.modifier.ResPlaceholder

class SimpleImage(
    url: String?,
    override val placeholder: Int = 0
) : Image, ResPlaceholder {
    override val uri = if (url != null) Uri.parse(url) else null
    /**
     * The key is the raw URL string, not the parsed URI's string as in the avatar presets.
     */
    override val key = url

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Only the key is compared, so the placeholder does not affect equality.
        if (other is SimpleImage) return key == other.key
        return false
    }

    override fun hashCode() = hashCodeOf(key)

    override fun toString(): String {
        return "SmallImage(url=${uri?.buildUpon()?.clearQuery()?.build()})"
    }

    /**
     * Keeps the current placeholder and replaces only the URL.
     */
    fun updateUrl(image: String): SimpleImage {
        return SimpleImage(image, placeholder)
    }
}
