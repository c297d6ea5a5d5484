/*
 * Implements Coil's ImageSource over data that arrives as an open buffered stream and can be moved
 * into a temporary file on demand. Every accessor holds one lock and throws IllegalStateException
 * after close. materializePath drains the stream into a new temp file and drops the stream. After
 * that, source reopens the file lazily. close releases whichever stream is open and deletes the
 * file if one was created.
 */
package app.imagedecode

import coil3.decode.ImageSource

import app.util.closeQuietly
import app.util.createTempFile
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer

class FileCacheEntry(
    source: BufferedSource?,
    override val fileSystem: FileSystem,
    override val metadata: ImageSource.Metadata,
) : ImageSource {

    private val lock = Any()
    /**
     * Holds the stream until materializePath consumes it; afterwards source refills it from path.
     */
    private var bufferedSource: BufferedSource? = source
    private var path: Path? = null

    private var closed = false

    override val pathIfPresent: Path?
        get() {
            return synchronized(lock) {
                checkNotClosed()

                path
            }
        }
    override val source: BufferedSource
        get() {
            return synchronized(lock) {
                checkNotClosed()

                val source0 = bufferedSource
                if (source0 == null) {
                    val path = path!!
                    // The opened file stream is cached, so later reads of source return this same
                    // stream until close.
                    val source = fileSystem.source(path).buffer()
                    this.bufferedSource = source
                    source
                } else {
                    source0
                }
            }
        }

    override fun materializePath(): Path {
        return synchronized(lock) {
            checkNotClosed()

            if (path == null) {
                val path = fileSystem.createTempFile()
                // writeAll reads the stream to its end, which is why the stream is cleared next
                // and later reads come from the file.
                fileSystem.sink(path, false).buffer().use { it.writeAll(bufferedSource!!) }
                bufferedSource = null
                this.path = path
                path
            } else {
                path!!
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            // The flag is set first so that every other accessor fails from here on; both the
            // stream and the file are released because both can exist after materialization.
            closed = true
            bufferedSource?.closeQuietly()
            path?.let { fileSystem.delete(it) }
        }
    }

    private fun checkNotClosed() {
        check(!closed) { "closed" }
    }
}
