/*
 * Precomputes the bytes of the JSON array brackets and comma in a given charset, so array output
 * can be written as raw bytes.
 */
package app.serialization.json

import io.ktor.utils.io.charsets.encodeToByteArray
import java.nio.charset.Charset

internal class JsonDelimiters(charset: Charset) {

    /**
     * UTF-8 uses direct string conversion; other charsets use a new encoder per field to encode
     * the single character from index 0 to 1.
     */
    val openBracket = if (charset == Charsets.UTF_8) "[".encodeToByteArray()
    else {
        val encoder = charset.newEncoder()
        encoder.encodeToByteArray("[", 0, 1)
    }

    val closeBracket = if (charset == Charsets.UTF_8) "]".encodeToByteArray()
    else {
        val encoder = charset.newEncoder()
        encoder.encodeToByteArray("]", 0, 1)
    }

    val comma = if (charset == Charsets.UTF_8) ",".encodeToByteArray()
    else {
        val encoder = charset.newEncoder()
        encoder.encodeToByteArray(",", 0, 1)
    }
}
