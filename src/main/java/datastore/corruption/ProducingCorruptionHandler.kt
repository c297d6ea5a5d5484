/*
 * Recovers from DataStore corruption by passing the exception to a supplied factory and using the
 * data it returns as the replacement.
 */
package datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class ProducingCorruptionHandler<T : Any>(
    private val produceNewData: (CorruptionException) -> T,
) : CorruptionHandler<T> {

    override suspend fun handleCorruption(ex: CorruptionException): T {
        return produceNewData.invoke(ex)
    }
}
