/*
 * An image cache: a suspending key lookup that may miss, plus storing from a source or a bitmap.
 */
package app.storage

import okio.Source
import android.graphics.Bitmap
import com.belbero.model.images.Image

interface ImageCache {
    suspend fun lookup(key: String): String?

    fun store(image: Image, origin: Source)

    fun put(uri: String, key: String, bitmap: Bitmap)
}
