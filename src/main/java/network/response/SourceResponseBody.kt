package network.response

import Gj.M_2
import Gj.T_2
import Gj.f_2
import Gj.g_2
import Gj.l_2

/**
 * A [ResponseBody] backed by a buffered source.
 */
@JvmInline
private value class SourceResponseBody (
    val source: g_2
) : ResponseBody {

    override suspend fun writeTo(sink: f_2) {
        source.N0(sink)
    }

    /**
     * use closes the file sink even when copying throws.
     */
    override suspend fun writeToFile(fileSystem: l_2, path: T_2) {
        // Opens a buffered sink on the file without requiring it to be new, then copies the source into it.
        M_2.b(fileSystem.a0(path, false)).use { source.N0(it) }
    }

    /**
     * Closing the body closes the source it wraps.
     */
    override fun close() = source.close()
}
