/*
 * Reloads folders on each true connection value and ignores false values.
 */
package discussions.repository

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionCollector(
    private val source: ChatsDataSource,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) source.reloadFolders()
    }
}
