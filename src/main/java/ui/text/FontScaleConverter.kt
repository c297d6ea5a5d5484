package ui.text

import androidx.compose.ui.unit.fontscaling.FontScaleConverter as FontScale
import androidx.compose.ui.unit.fontscaling.MathUtils
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.sign

/**
 * Converts between SP and DP by linear interpolation over a known set of value pairs.
 */
class FontScaleConverter(
    private val fromSpValues: FloatArray,
    private val toDpValues: FloatArray,
) : FontScale {
    init {
        // Arrays.binarySearch below also needs each lookup array sorted ascending; that is not
        // checked here.
        require(fromSpValues.size == toDpValues.size && fromSpValues.size != 0) {
            "Array lengths must match and be nonzero"
        }
    }

    override fun convertDpToSp(dp: Float): Float {
        return interpolate(dp, toDpValues, fromSpValues)
    }

    override fun convertSpToDp(sp: Float): Float {
        return interpolate(sp, fromSpValues, toDpValues)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is FontScaleConverter) return false

        val that = other as FontScaleConverter?

        return (fromSpValues.contentEquals(that!!.fromSpValues) &&
                toDpValues.contentEquals(that.toDpValues))
    }

    /**
     * Hashes array contents, matching the contentEquals check in equals.
     */
    override fun hashCode(): Int {
        var result = fromSpValues.contentHashCode()
        result *= 31
        result += toDpValues.contentHashCode()
        return result
    }

    override fun toString(): String = "FontScaleConverter{" +
            "fromSpValues=" + fromSpValues.contentToString() +
            ", toDpValues=" + toDpValues.contentToString() +
            '}'

    companion object {

        private fun interpolate(
            value: Float,
            from: FloatArray,
            to: FloatArray
        ): Float {
            // The lookup uses the magnitude, and the sign is put back afterwards, so negative
            // inputs mirror positive ones. An input of zero yields zero.
            val absValue = abs(value)
            val signValue = sign(value)
            var index = Arrays.binarySearch(from, absValue)
            // If the exact value is found, return the corresponding value in the `to` array
            if (index >= 0) {
                return signValue * to[index]
            }

            // Otherwise, take the index of the closest smaller value and interpolate
            index = -index - 2
            // Past the last point, scale by its ratio. Last pair 100 to 200 maps 150 to 300; the
            // signed value keeps the sign.
            if (index >= from.size - 1) {
                // The value is too big to interpolate; scale from the last data point
                val xMax = from[from.size - 1]
                val yMax = to[to.size - 1]
                if (xMax == 0f) {
                    return 0f
                } else {
                    return value * (yMax / xMax)
                }
            }
            // The value is small enough to interpolate
            val x0: Float
            val x1: Float
            val y0: Float
            val y1: Float
            // Below the first point, interpolation starts from (0, 0).
            if (index == -1) {
                x0 = 0.0f
                x1 = from[0]
                y0 = 0.0f
                y1 = to[0]
            } else {
                x0 = from[index]
                x1 = from[index + 1]
                y0 = to[index]
                y1 = to[index + 1]
            }
            return signValue * MathUtils.constrainedMap(y0, y1, x0, x1, absValue)
        }
    }
}
