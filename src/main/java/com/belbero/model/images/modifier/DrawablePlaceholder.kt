/*
 * Supplies a placeholder Drawable, built on demand from a Context.
 */
package com.belbero.model.images.modifier

import android.content.Context
import android.graphics.drawable.Drawable

interface DrawablePlaceholder {
    fun placeholder(context: Context): Drawable
}
