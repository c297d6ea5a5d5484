/*
 * Exposes an optional hash string; AttachImage takes it in its constructor.
 */
package com.belbero.model.images.modifier

interface HashPlaceholder {
    val hash: String?
}
