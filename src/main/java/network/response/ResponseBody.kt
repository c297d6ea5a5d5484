/*
 * Body of a response that can be copied into an Okio sink or file.
 */
package network.response

import okio.BufferedSink
import okio.FileSystem
import okio.Path

interface ResponseBody : AutoCloseable {
    suspend fun writeTo(sink: BufferedSink)

    suspend fun writeToFile(fileSystem: FileSystem, path: Path)
}
