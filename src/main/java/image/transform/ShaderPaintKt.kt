/*
 * Builds an anti-aliased, filtered paint whose bitmap shader scales the input to fill the output
 * and centers it, so any shape drawn with it crops the image to that shape.
 */
package image.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import coil3.decode.DecodeUtils
import coil3.size.Scale

internal fun createCropPaint(
    input: Bitmap,
    outputWidth: Int,
    outputHeight: Int,
): Paint {

    val matrix = Matrix()

    // FILL takes the larger ratio: a 300×200 input into 200×200 gives scale 1, dx -50 and dy 0,
    // which trims 50 pixels per side.
    val scale = DecodeUtils.computeSizeMultiplier(input.width, input.height, outputWidth, outputHeight, Scale.FILL).toFloat()
    val dx = (outputWidth - input.width * scale) / 2f
    val dy = (outputHeight - input.height * scale) / 2f
    matrix.setTranslate(dx, dy)

    // Applies the scale before the translation, so dx and dy are in output pixels.
    matrix.preScale(scale, scale)

    return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
    }
}
