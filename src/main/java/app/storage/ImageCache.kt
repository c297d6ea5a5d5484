package app.storage

import Gj.b0_2
import android.graphics.Bitmap
import com.belbero.model.images.Image

interface ImageCache {
    /**
     * Result is nullable, so callers must handle a key with no string.
     */
    suspend fun lookup(key: String): String?

    fun store(image: Image, origin: b0_2)

    fun put(uri: String, key: String, bitmap: Bitmap)
}
