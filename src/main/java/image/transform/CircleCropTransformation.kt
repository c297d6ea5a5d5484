/*
 * Crops a bitmap to a circle whose diameter is its shorter side, using the shared crop paint to
 * scale and center the image.
 */
package image.transform

import android.graphics.Bitmap
import android.graphics.Canvas
import coil3.size.Size

public class CircleCropTransformation : ImageTransformation() {

    override val cacheKey: String = CircleCropTransformation::class.qualifiedName.toString()

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // For example, a 300×200 input gives a 200×200 output.
        val outputSize = minOf(input.width, input.height)

        val output = Bitmap.createBitmap(outputSize, outputSize, input.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = createCropPaint(input, outputSize, outputSize)
        val radius = outputSize / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        return output
    }
}
