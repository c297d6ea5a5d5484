/*
 * Exposes a placeholder resource id; the presets default it to 0.
 */
package com.belbero.model.images.modifier

interface ResPlaceholder {
    val placeholder: Int
}
