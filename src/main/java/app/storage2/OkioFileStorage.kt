/*
 * Writes a serialized value to a file through Okio, replacing whatever the file held before;
 * reading and the shared file setup come from AbstractFileStorage.
 */
package app.storage2

import app.datastore.DataStore
import okio.FileSystem
import okio.Path
import okio.buffer

internal class OkioFileStorage<T>(
    fileSystem: FileSystem,
    path: Path,
    serializer: Serializer<T>,
) : AbstractFileStorage<T>(fileSystem, path, serializer),
    DataStore<T> {
    override suspend fun writeData(value: T) {
        createParentDirectories()
        val handle = fileSystem.openReadWrite(path)
        handle.use {
            // The handle is opened read-write, not truncated, so it is cut to zero length first;
            // otherwise a shorter value would leave old trailing bytes after the new data.
            handle.resize(0L)
            val sink = handle.sink().buffer()
            sink.use {
                serializer.writeTo(value, sink)
                handle.flush()
            }
        }
    }
}
