/*
 * Declares suspending operations to read an image file's size, decode it scaled or as a thumbnail
 * within a maximum dimension, and check whether it is decodable.
 */
package app.images2

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Size
import java.io.File
import java.io.IOException

interface ImageDecoder2 {

    suspend fun readSize(file: File): Size?

    suspend fun drawableToBitmap(drawable: Drawable, maxDimension: Int): Bitmap? = decodeDrawable(drawable, maxDimension)

    /**
     * Both file-decoding methods declare IOException, so callers handle read failures as well as
     * null.
     */
    @Throws(IOException::class)
    suspend fun decodeScaled(file: File, maxDimension: Int): Bitmap?

    @Throws(IOException::class)
    suspend fun decodeThumbnail(file: File, maxDimension: Int): Bitmap?

    suspend fun isDecodable(file: File): Boolean
}
