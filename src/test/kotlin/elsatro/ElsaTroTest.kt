/*
 * Round-trips images through the ElsaTro encoder and decoder, both the Bitmap extension pair and
 * the raw RGBA byte-array pair. It checks by sampled pixels that the decoded image keeps the
 * source's colour layout, its alpha and its unpremultiplied colour, while the hash stays short.
 */
package elsatro

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElsaTroTest {

    @Test
    fun landscapeImageDecodesToSmallImageOfTheSameLook() {
        // Left half red, right half blue, 80x40.
        val bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        for (y in 0 until 40) for (x in 0 until 80) {
            bitmap.setPixel(x, y, if (x < 40) Color.RED else Color.BLUE)
        }

        val hash = bitmap.encodeElsaTro()
        assertTrue(hash.length < 40)
        val decoded = decodeElsaTro(hash)

        // The 80x40 source decodes to 32x18, so the samples below are taken in the decoded image's
        // coordinates.
        assertEquals(32, decoded.width)
        assertEquals(18, decoded.height)
        // Columns 2 and 29 lie well inside the left and right halves of the 32-wide output, away
        // from the blended border between red and blue.
        val left = decoded.getPixel(2, 9)
        val right = decoded.getPixel(29, 9)
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 80)
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 80)
        assertEquals(255, Color.alpha(left))
    }

    @Test
    fun transparentImageKeepsItsAlpha() {
        val rgba = ByteArray(10 * 10 * 4)
        for (i in 0 until 100) {
            // Bytes are four per pixel, with offset 1 green and offset 3 alpha; columns 0 to 4 of
            // each row are opaque and columns 5 to 9 fully transparent.
            rgba[i * 4 + 1] = 200.toByte()
            rgba[i * 4 + 3] = if (i % 10 < 5) 255.toByte() else 0
        }
        val image = ElsaTro.elsaTroToRGBA(ElsaTro.rgbaToElsaTro(10, 10, rgba))
        assertEquals(32, image.width)
        assertEquals(32, image.height)
        // Index (row * 32 + column) * 4 + 3 reads the alpha byte of row 16, column 2; the mask
        // turns the signed byte into 0..255.
        val leftAlpha = image.rgba[(16 * 32 + 2) * 4 + 3].toInt() and 255
        val rightAlpha = image.rgba[(16 * 32 + 29) * 4 + 3].toInt() and 255
        assertTrue(leftAlpha > 200)
        assertTrue(rightAlpha < 60)
    }

    @Test
    fun halfTransparentImageKeepsItsColour() {
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.argb(128, 200, 100, 50))

        val pixel = decodeElsaTro(bitmap.encodeElsaTro()).getPixel(16, 16)

        // Each range is the source value plus or minus 16: alpha 128, red 200, green 100, blue 50.
        assertTrue(Color.alpha(pixel) in 112..144)
        // Neither made brighter on the way in nor darker on the way out.
        assertTrue(Color.red(pixel) in 184..216)
        assertTrue(Color.green(pixel) in 84..116)
        assertTrue(Color.blue(pixel) in 34..66)
    }
}
