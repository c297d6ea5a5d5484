/*
 * Finds a byte sequence in a range of a BufferedSource by locating each occurrence of its first
 * byte and then comparing the whole sequence at that spot.
 */
package app.svg

import okio.BufferedSource
import okio.ByteString

internal fun BufferedSource.indexOf(bytes: ByteString, fromIndex: Long, toIndex: Long): Long {
    require(bytes.size > 0) { "bytes is empty" }
    val firstByte = bytes[0]
    val limit = toIndex - bytes.size
    var current = fromIndex
    while (current < limit) {
        val result = indexOf(firstByte, current, limit)
        // A result of -1 means no first byte is left in range.
        if (result == -1L || rangeEquals(result, bytes)) {
            return result
        }
        current = result + 1
    }
    return -1L
}
