/*
 * A named, suspending bitmap transform for a Coil Size that may return null.
 */
package image.processing

import android.graphics.Bitmap
import coil3.size.Size

interface ImageProcessor {
    val name: String

    suspend fun process(input: Bitmap, size: Size): Bitmap?
}
