package network.response

import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * A [ResponseBody] backed by a buffered source.
 */
@JvmInline
private value class SourceResponseBody (
    val source: BufferedSource
) : ResponseBody {

    override suspend fun writeTo(sink: BufferedSink) {
        source.readAll(sink)
    }

    /**
     * use closes the file sink even when copying throws.
     */
    override suspend fun writeToFile(fileSystem: FileSystem, path: Path) {
        // Opens a buffered sink on the file without requiring it to be new, then copies the source into it.
        fileSystem.sink(path, false).buffer().use { source.readAll(it) }
    }

    /**
     * Closing the body closes the source it wraps.
     */
    override fun close() = source.close()
}
