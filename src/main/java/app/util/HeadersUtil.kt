package app.util

import okhttp3.Headers

/** Header lines as cached entries store them ("name: value"). */
object HeadersUtil {

    /**
     * Adds a stored "name: value" line to [builder], splitting at the first colon; the value is
     * taken as it stands, non-ASCII characters included.
     */
    fun addHeaderLine(builder: Headers.Builder, line: String): Headers.Builder {
        val index = line.indexOf(':')
        require(index != -1) { "Unexpected header: $line" }
        return builder.addUnsafeNonAscii(line.substring(0, index).trim(), line.substring(index + 1).trim())
    }
}
