/*
 * Formats a byte count as text: it picks the largest unit not above the count, divides by that
 * unit and appends the unit label.
 */
package app.files

import android.content.Context

fun Context.formatSize(size: Long): String {
    val unit = when {
        size < ByteUnit.KILOBYTES.capacity -> ByteUnit.BYTES
        size < ByteUnit.MEGABYTES.capacity -> ByteUnit.KILOBYTES
        size < ByteUnit.GIGABYTES.capacity -> ByteUnit.MEGABYTES
        else -> ByteUnit.GIGABYTES
    }

    // For 1_500_000, MEGABYTES is chosen and 1.5 is printed as 1.5. Negative sizes fall through to
    // BYTES.
    val value = (size.toFloat() / unit.capacity).let(unit.decimalFormat::format)

    return "$value ${getString(unit.nameRes)}"
}
