package elsatro

import android.graphics.Bitmap
import android.util.Base64

fun Bitmap.encodeElsaTro(): String {
    // Converting to ARGB_8888 keeps the getPixels output as packed 32-bit ARGB, whatever the
    // source config.
    val copy = copy(Bitmap.Config.ARGB_8888, false)
    return Base64.encodeToString(
        ElsaTro.rgbaToElsaTro(
            copy.width,
            copy.height,
            copy.toRgbaBytes()
        ), Base64.NO_WRAP
    )
}

fun decodeElsaTro(hash: String): Bitmap {
    return ElsaTro.elsaTroToRGBA(Base64.decode(hash, Base64.NO_WRAP))
        .toBitmap()
}

private fun ElsaTro.Image.toBitmap(): Bitmap {
    val pixels = IntArray(this.width * this.height)
    val rgba = this.rgba
    var colorInt: Int
    var r: Int
    var g: Int
    var b: Int
    var a: Int
    var index: Int
    for (j in pixels.indices) {
        index = j * 4
        // Masking with 255 turns the signed byte back into 0..255. The array holds four bytes per
        // pixel in RGBA order.
        r = rgba[index].toInt() and 255
        g = rgba[index + 1].toInt() and 255
        b = rgba[index + 2].toInt() and 255
        a = rgba[index + 3].toInt() and 255
        // Packed as they are: setPixels takes colours that are not premultiplied, as the hash's.
        // Packs as ARGB. Alpha of 128 or more makes the Int negative, which is still the intended
        // bit pattern.
        colorInt = a shl 24
        colorInt = colorInt or (r shl 16)
        colorInt = colorInt or (g shl 8)
        colorInt = colorInt or b
        pixels[j] = colorInt
    }
    val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height)
    return bitmap
}

private fun Bitmap.toRgbaBytes(): ByteArray {
    val pixels = IntArray(this.width * this.height)
    this.getPixels(
        pixels,
        0,
        this.width,
        0,
        0,
        this.width,
        this.height
    )
    val bytes = ByteArray(this.width * this.height * 4)
    var colorInt: Int
    var r: Int
    var g: Int
    var b: Int
    var a: Int
    var index: Int
    for (j in pixels.indices) {
        colorInt = pixels[j]
        a = colorInt shr 24 and 255
        r = colorInt shr 16 and 255
        g = colorInt shr 8 and 255
        b = colorInt and 255
        // getPixels gives colours that are not premultiplied, as the hash takes them.
        index = j * 4
        bytes[index] = r.toByte()
        bytes[index + 1] = g.toByte()
        bytes[index + 2] = b.toByte()
        bytes[index + 3] = a.toByte()
    }
    return bytes
}
