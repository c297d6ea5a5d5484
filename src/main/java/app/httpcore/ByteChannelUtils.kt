/*
 * Wraps a read channel in a new channel that a writer coroutine fills by copying chunks from the
 * source, reporting the running byte total to a progress listener after each chunk. The pooled
 * buffer is recycled in finally.
 */
package app.httpcore

import io.ktor.client.content.ProgressListener
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.pool.ByteArrayPool
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.close
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext

internal fun ByteReadChannel.observable(
    context: CoroutineContext,
    contentLength: Long?,
    listener: ProgressListener,
): ByteReadChannel {
    val current = this
    return GlobalScope.writer(context, autoFlush = true) {
        val pool = ByteArrayPool
        val bytes = pool.borrow()
        try {
            var copied = 0L

            // Copies until the source is closed for reading, so the loop ends only once the source
            // finishes or fails.
            while (!current.isClosedForRead) {
                val read = current.readAvailable(bytes)
                channel.writeFully(bytes, 0, read)
                copied += read
                listener.onProgress(copied, contentLength)
            }

            // Forwarding the source's cause makes readers of the new channel see the same failure,
            // or a normal close when it is null.
            val cause = current.closedCause
            channel.close(cause)

            if (cause == null && copied == 0L) {
                // report progress once for an empty body
                listener.onProgress(copied, contentLength)
            }
        } finally {
            pool.recycle(bytes)
        }
    }.channel
}
