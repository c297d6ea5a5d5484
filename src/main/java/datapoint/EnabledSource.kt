/*
 * Exposes a flow of on/off flags, identified by a string key.
 */
package datapoint

import kotlinx.coroutines.flow.Flow

interface EnabledSource {
    fun observeEnabled(): Flow<Boolean>

    val key: String
}
