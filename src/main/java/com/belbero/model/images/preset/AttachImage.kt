/*
 * Attachment image: the URL is parsed to a URI, but its identity comes from the separately given
 * key.
 */
package com.belbero.model.images.preset

import android.net.Uri
import app.phone.hashCodeOf
import com.belbero.model.images.Image
import com.belbero.model.images.modifier.HashPlaceholder

class AttachImage(url: String, override val key: String, override val hash: String? = null, val requiresAuth: Boolean = false) : Image,
    HashPlaceholder {
    override val uri: Uri = Uri.parse(url)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Only the key is compared, so attachments with different URLs, hash or requiresAuth but
        // the same key are equal.
        if (other is AttachImage) return key == other.key
        return false
    }

    override fun hashCode() = hashCodeOf(key)

    override fun toString(): String {
        // The query is cleared so its parameters are left out of the string form.
        return "AttachImage(url=${uri.buildUpon().clearQuery().build()})"
    }

}
