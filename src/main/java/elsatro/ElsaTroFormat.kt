package elsatro

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The ElsaTro placeholder format: a small hash (about 25 bytes) of an image of at most 100x100
 * pixels, holding its average colour, its aspect ratio and a few low cosine frequencies of its
 * luminance, two colour channels (yellow-blue, red-green) and, if the image is not opaque, alpha.
 * Decoding gives back a blurred picture of up to 32x32 pixels with the same look.
 *
 * Layout: 3 bytes of header (luminance DC 6 bits, the two colour DCs 6 bits each, luminance scale
 * 5 bits, alpha flag), 2 more (the luminance frequency count of the shorter side 3 bits, the
 * colour scales 6 bits each, landscape flag), one byte of alpha DC and scale when there is alpha,
 * then every AC coefficient in 4 bits, luminance first.
 */
object ElsaTro {

    /**
     * RGBA pixels, four bytes a pixel, rows from the top.
     */
    class Image(
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val rgba: ByteArray,
    )

    /**
     * Encodes an image of [w]x[h] pixels (each at most 100) given as RGBA bytes (not
     * premultiplied).
     */
    @JvmStatic
    fun rgbaToElsaTro(w: Int, h: Int, rgba: ByteArray): ByteArray {
        require(w in 1..100 && h in 1..100) { "${w}x${h} doesn't fit in 100x100" }

        // The average colour, weighted by alpha; transparent pixels are shown in it.
        var avgR = 0f
        var avgG = 0f
        var avgB = 0f
        var avgA = 0f
        for (i in 0 until w * h) {
            val j = i * 4
            val alpha = (rgba[j + 3].toInt() and 255) / 255f
            avgR += alpha / 255f * (rgba[j].toInt() and 255)
            avgG += alpha / 255f * (rgba[j + 1].toInt() and 255)
            avgB += alpha / 255f * (rgba[j + 2].toInt() and 255)
            avgA += alpha
        }
        if (avgA > 0) {
            avgR /= avgA
            avgG /= avgA
            avgB /= avgA
        }

        val hasAlpha = avgA < w * h
        // Fewer luminance frequencies are kept when alpha takes room.
        val lLimit = if (hasAlpha) 5 else 7
        val lx = max(1, (lLimit * w / max(w, h).toFloat()).roundToInt())
        val ly = max(1, (lLimit * h / max(w, h).toFloat()).roundToInt())

        val l = FloatArray(w * h)
        val p = FloatArray(w * h)
        val q = FloatArray(w * h)
        val a = FloatArray(w * h)
        for (i in 0 until w * h) {
            val j = i * 4
            val alpha = (rgba[j + 3].toInt() and 255) / 255f
            val r = avgR * (1 - alpha) + alpha / 255f * (rgba[j].toInt() and 255)
            val g = avgG * (1 - alpha) + alpha / 255f * (rgba[j + 1].toInt() and 255)
            val b = avgB * (1 - alpha) + alpha / 255f * (rgba[j + 2].toInt() and 255)
            l[i] = (r + g + b) / 3f
            p[i] = (r + g) / 2f - b
            q[i] = r - g
            a[i] = alpha
        }

        val lChannel = Channel(max(3, lx), max(3, ly)).encode(w, h, l)
        val pChannel = Channel(3, 3).encode(w, h, p)
        val qChannel = Channel(3, 3).encode(w, h, q)
        val aChannel = if (hasAlpha) Channel(5, 5).encode(w, h, a) else null

        val isLandscape = w > h
        val header24 = (63f * lChannel.dc).roundToInt() or
            ((31.5f + 31.5f * pChannel.dc).roundToInt() shl 6) or
            ((31.5f + 31.5f * qChannel.dc).roundToInt() shl 12) or
            ((31f * lChannel.scale).roundToInt() shl 18) or
            (if (hasAlpha) 1 shl 23 else 0)
        val header16 = (if (isLandscape) ly else lx) or
            ((63f * pChannel.scale).roundToInt() shl 3) or
            ((63f * qChannel.scale).roundToInt() shl 9) or
            (if (isLandscape) 1 shl 15 else 0)

        val acStart = if (hasAlpha) 6 else 5
        val acCount = lChannel.ac.size + pChannel.ac.size + qChannel.ac.size + (aChannel?.ac?.size ?: 0)
        val hash = ByteArray(acStart + (acCount + 1) / 2)
        hash[0] = header24.toByte()
        hash[1] = (header24 shr 8).toByte()
        hash[2] = (header24 shr 16).toByte()
        hash[3] = header16.toByte()
        hash[4] = (header16 shr 8).toByte()
        if (aChannel != null) {
            hash[5] = ((15f * aChannel.dc).roundToInt() or ((15f * aChannel.scale).roundToInt() shl 4)).toByte()
        }
        var acIndex = 0
        acIndex = lChannel.writeTo(hash, acStart, acIndex)
        acIndex = pChannel.writeTo(hash, acStart, acIndex)
        acIndex = qChannel.writeTo(hash, acStart, acIndex)
        aChannel?.writeTo(hash, acStart, acIndex)
        return hash
    }

    /**
     * Decodes a hash made by [rgbaToElsaTro] into an image whose longer side is 32 pixels.
     */
    @JvmStatic
    fun elsaTroToRGBA(hash: ByteArray): Image {
        val header24 = (hash[0].toInt() and 255) or ((hash[1].toInt() and 255) shl 8) or
            ((hash[2].toInt() and 255) shl 16)
        val header16 = (hash[3].toInt() and 255) or ((hash[4].toInt() and 255) shl 8)
        val lDc = (header24 and 63) / 63f
        val pDc = ((header24 shr 6) and 63) / 31.5f - 1f
        val qDc = ((header24 shr 12) and 63) / 31.5f - 1f
        val lScale = ((header24 shr 18) and 31) / 31f
        val hasAlpha = (header24 shr 23) != 0
        val pScale = ((header16 shr 3) and 63) / 63f
        val qScale = ((header16 shr 9) and 63) / 63f
        val isLandscape = (header16 shr 15) != 0
        val lx = max(3, if (isLandscape) (if (hasAlpha) 5 else 7) else header16 and 7)
        val ly = max(3, if (isLandscape) header16 and 7 else (if (hasAlpha) 5 else 7))
        val aDc = if (hasAlpha) (hash[5].toInt() and 15) / 15f else 1f
        val aScale = if (hasAlpha) ((hash[5].toInt() shr 4) and 15) / 15f else 0f

        val acStart = if (hasAlpha) 6 else 5
        var acIndex = 0
        val lChannel = Channel(lx, ly)
        val pChannel = Channel(3, 3)
        val qChannel = Channel(3, 3)
        acIndex = lChannel.decode(hash, acStart, acIndex, lScale)
        acIndex = pChannel.decode(hash, acStart, acIndex, pScale * 1.25f)
        acIndex = qChannel.decode(hash, acStart, acIndex, qScale * 1.25f)
        val aChannel = if (hasAlpha) Channel(5, 5).also { it.decode(hash, acStart, acIndex, aScale) } else null

        val ratio = aspectRatio(hash)
        val w = (if (ratio > 1f) 32f else 32f * ratio).roundToInt()
        val h = (if (ratio > 1f) 32f / ratio else 32f).roundToInt()
        val rgba = ByteArray(w * h * 4)
        val cxStop = max(lx, if (hasAlpha) 5 else 3)
        val cyStop = max(ly, if (hasAlpha) 5 else 3)
        val fx = FloatArray(cxStop)
        val fy = FloatArray(cyStop)
        var i = 0
        for (y in 0 until h) {
            for (cy in 0 until cyStop) fy[cy] = cos(PI / h * (y + 0.5f) * cy).toFloat()
            for (x in 0 until w) {
                for (cx in 0 until cxStop) fx[cx] = cos(PI / w * (x + 0.5f) * cx).toFloat()
                var l = lDc
                var p = pDc
                var q = qDc
                var a = aDc
                var j = 0
                for (cy in 0 until ly) {
                    val fy2 = fy[cy] * 2f
                    var cx = if (cy > 0) 0 else 1
                    while (cx * ly < lx * (ly - cy)) {
                        l += lChannel.ac[j++] * fx[cx] * fy2
                        cx++
                    }
                }
                j = 0
                for (cy in 0 until 3) {
                    val fy2 = fy[cy] * 2f
                    for (cx in (if (cy > 0) 0 else 1) until 3 - cy) {
                        val f = fx[cx] * fy2
                        p += pChannel.ac[j] * f
                        q += qChannel.ac[j] * f
                        j++
                    }
                }
                if (aChannel != null) {
                    j = 0
                    for (cy in 0 until 5) {
                        val fy2 = fy[cy] * 2f
                        for (cx in (if (cy > 0) 0 else 1) until 5 - cy) {
                            a += aChannel.ac[j++] * fx[cx] * fy2
                        }
                    }
                }
                // Back from luminance and the two colour differences to RGB.
                val b = l - 2f / 3f * p
                val r = (3f * l - b + q) / 2f
                val g = r - q
                rgba[i] = toByte(r)
                rgba[i + 1] = toByte(g)
                rgba[i + 2] = toByte(b)
                rgba[i + 3] = toByte(a)
                i += 4
            }
        }
        return Image(w, h, rgba)
    }

    /**
     * Width over height of the encoded image, as far as the frequency counts tell it.
     */
    private fun aspectRatio(hash: ByteArray): Float {
        val header = hash[3].toInt()
        val hasAlpha = (hash[2].toInt() and 0x80) != 0
        val isLandscape = (hash[4].toInt() and 0x80) != 0
        val lx = if (isLandscape) (if (hasAlpha) 5 else 7) else header and 7
        val ly = if (isLandscape) header and 7 else (if (hasAlpha) 5 else 7)
        return lx.toFloat() / ly.toFloat()
    }

    private fun toByte(value: Float): Byte = max(0, (255f * min(1f, value)).roundToInt()).toByte()

    /**
     * The cosine coefficients of one channel: [dc] is the mean, [ac] the others (scaled into
     * 0..1 on encoding), kept for cx/nx + cy/ny < 1.
     */
    private class Channel(val nx: Int, val ny: Int) {
        var dc = 0f
        var scale = 0f
        val ac: FloatArray

        init {
            var n = 0
            for (cy in 0 until ny) {
                var cx = if (cy > 0) 0 else 1
                while (cx * ny < nx * (ny - cy)) {
                    n++
                    cx++
                }
            }
            ac = FloatArray(n)
        }

        fun encode(w: Int, h: Int, channel: FloatArray): Channel {
            var n = 0
            val fx = FloatArray(w)
            for (cy in 0 until ny) {
                var cx = 0
                while (cx * ny < nx * (ny - cy)) {
                    for (x in 0 until w) fx[x] = cos(PI / w * cx * (x + 0.5f)).toFloat()
                    var f = 0f
                    for (y in 0 until h) {
                        val fy = cos(PI / h * cy * (y + 0.5f)).toFloat()
                        for (x in 0 until w) f += channel[x + y * w] * fx[x] * fy
                    }
                    f /= (w * h).toFloat()
                    if (cx > 0 || cy > 0) {
                        ac[n++] = f
                        scale = max(scale, abs(f))
                    } else {
                        dc = f
                    }
                    cx++
                }
            }
            if (scale > 0) {
                for (i in ac.indices) ac[i] = 0.5f + 0.5f / scale * ac[i]
            }
            return this
        }

        fun decode(hash: ByteArray, start: Int, index: Int, scale: Float): Int {
            var i = index
            for (k in ac.indices) {
                val data = hash[start + (i shr 1)].toInt() shr ((i and 1) shl 2)
                ac[k] = ((data and 15) / 7.5f - 1f) * scale
                i++
            }
            return i
        }

        fun writeTo(hash: ByteArray, start: Int, index: Int): Int {
            var i = index
            for (v in ac) {
                val at = start + (i shr 1)
                hash[at] = (hash[at].toInt() or ((15f * v).roundToInt() shl ((i and 1) shl 2))).toByte()
                i++
            }
            return i
        }
    }
}
