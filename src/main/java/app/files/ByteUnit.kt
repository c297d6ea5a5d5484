/*
 * Decimal byte units for scaling and labelling file sizes. Each entry pairs a string resource id
 * for its label with its size in bytes, in powers of 1000, and a DecimalFormat for the scaled
 * value.
 */
package app.files

import app.phone.ProcessingOptions
import java.text.DecimalFormat

internal enum class ByteUnit(
    val nameRes: Int,
    val capacity: Long
) {
    BYTES(
        nameRes = ProcessingOptions.unitBytes,
        capacity = 1L
    ) {
        override val decimalFormat = DecimalFormat("0")
    },
    KILOBYTES(
        nameRes = ProcessingOptions.unitKilobytes,
        capacity = 1_000L
    ) {
        override val decimalFormat = DecimalFormat("0.0")
    },
    MEGABYTES(
        nameRes = ProcessingOptions.unitMegabytes,
        capacity = 1_000_000L
    ) {
        override val decimalFormat = DecimalFormat("0.0")
    },
    GIGABYTES(
        nameRes = ProcessingOptions.unitGigabytes,
        capacity = 1_000_000_000L
    ) {
        // Keeps up to two fraction digits and drops trailing zeros, so 1.5 GB prints as 1.5 and
        // 2.0 GB as 2.
        override val decimalFormat = DecimalFormat("0.##")
    };

    abstract val decimalFormat: DecimalFormat
}
