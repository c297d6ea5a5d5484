/*
 * Common contract for an image: an optional cache key and an optional source URI.
 */
package com.belbero.model.images

import android.net.Uri

interface Image {
    val key: String?
    val uri: Uri?
}
