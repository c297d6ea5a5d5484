/*
 * Converts values of type T to and from byte streams, with a default value.
 */
package app.datastore

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface Serializer<T> {
    val defaultValue: T
    suspend fun readFrom(input: InputStream): T

    @Throws(IOException::class)
    suspend fun writeTo(t: T, output: OutputStream)
}
