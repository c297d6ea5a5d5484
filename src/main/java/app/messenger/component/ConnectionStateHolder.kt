/*
 * Exposes one process-wide replaying flow; seeding it with null gives every new collector an
 * immediate null until another value arrives.
 */
package app.messenger.component

import app.message.task.PinnedData
import kotlinx.coroutines.flow.MutableSharedFlow

object ConnectionStateHolder : ChatStateComponent {

    private val connectionStates = MutableSharedFlow<PinnedData?>(replay = 1).apply {
        tryEmit(null)
    }

    override val state: MutableSharedFlow<PinnedData?>
        get() {
            return connectionStates
        }
}
