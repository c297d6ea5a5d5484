package app.image.decode

import java.nio.ByteBuffer
import u4.l_2

class ByteBufferDecoder : Decoder2<ByteArray, ByteBuffer> {

    override fun decode(data: ByteArray, options: l_2): ByteBuffer {
        // Wraps without copying, so later changes to the array show through.
        return ByteBuffer.wrap(data)
    }

}
