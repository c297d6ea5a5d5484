/*
 * Extension helpers on ImageDecoder2 that convert a Drawable into a Bitmap sized by scaleToMax and
 * wrap BitmapFactory's reported bounds as a Size.
 */
package app.images2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Size
import androidx.core.graphics.drawable.toBitmap
import app.extensions.android.scaleToMax

suspend fun ImageDecoder2.loadThumbnail(drawable: Drawable, maxDimension: Int): Bitmap? {
    return decodeDrawable(drawable, maxDimension)
}

/**
 * outWidth and outHeight only hold real values after BitmapFactory has decoded with these options.
 */
fun ImageDecoder2.sizeOf(options: BitmapFactory.Options): Size {
    return Size(options.outWidth, options.outHeight)
}

suspend fun ImageDecoder2.decodeDrawable(drawable: Drawable, maxDimension: Int): Bitmap? {
    // Drawables with no intrinsic size report -1 here, and that value goes to scaleToMax
    // unchanged.
    val bitmapSize = Size(drawable.intrinsicWidth, drawable.intrinsicHeight).scaleToMax(maxDimension, false)
    return drawable.toBitmap(width = bitmapSize.width, height = bitmapSize.height)
}
