package network.response

import Gj.T_2
import Gj.f_2
import Gj.l_2

/**
 * The caller owns the body and must close it once writing is finished.
 */
interface ResponseBody : AutoCloseable {
    suspend fun writeTo(sink: f_2)

    suspend fun writeToFile(fileSystem: l_2, path: T_2)
}
