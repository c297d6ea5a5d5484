package app.diskcache

import okio.Buffer
import okio.Sink
import java.io.IOException

/**
 * Ensures we don't throw an IOException if a call to the underlying sink fails. If an error is
 * encountered, later writes are silently skipped and the error is passed to [onException].
 */
class FaultTolerantSink(
    private val delegate: Sink,
    private val onException: (IOException) -> Unit
) : Sink by delegate {

    /**
     * Set by the first failing write, flush or close. From then on, writes drain the source
     * without forwarding it.
     */
    private var failed = false

    override fun write(source: Buffer, byteCount: Long) {
        if (failed) {
            // The bytes are consumed as a successful write would, so the caller's buffer does not
            // keep growing.
            source.skip(byteCount)
            return
        }

        try {
            delegate.write(source, byteCount)
        } catch (e: IOException) {
            failed = true
            onException(e)
        }
    }

    override fun close() {
        try {
            delegate.close()
        } catch (e: IOException) {
            failed = true
            onException(e)
        }
    }

    override fun flush() {
        try {
            delegate.flush()
        } catch (e: IOException) {
            failed = true
            onException(e)
        }
    }
}
