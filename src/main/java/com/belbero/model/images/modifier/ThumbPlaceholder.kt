/*
 * Exposes an optional thumbnail Image; AvatarImage takes one in its constructor.
 */
package com.belbero.model.images.modifier

import com.belbero.model.images.Image

interface ThumbPlaceholder {
    val thumbImage: Image?
}
