/*
 * Wraps a byte array as a ByteBuffer; this decoder never returns null.
 */
package app.image.decode

import java.nio.ByteBuffer
import coil3.request.Options

class ByteBufferDecoder : Decoder2<ByteArray, ByteBuffer> {

    override fun decode(data: ByteArray, options: Options): ByteBuffer {
        return ByteBuffer.wrap(data)
    }

}
