/*
 * Image modifier that exposes a blur radius as an integer.
 */
package com.belbero.model.images.modifier

interface Blurred {
    val blurRadius: Int
}
