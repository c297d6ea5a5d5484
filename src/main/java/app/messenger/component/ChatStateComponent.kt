/*
 * Exposes a chat's pinned data as a flow of nullable PinnedData.
 */
package app.messenger.component

import app.message.task.PinnedData
import kotlinx.coroutines.flow.Flow

interface ChatStateComponent {

    val state: Flow<PinnedData?>
}
