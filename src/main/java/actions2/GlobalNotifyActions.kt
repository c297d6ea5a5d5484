/*
 * A singleton shared flow that broadcasts actions to whoever is collecting.
 */
package actions2

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withTimeout

object GlobalNotifyActions {

    private val actions = MutableSharedFlow<Action>()

    suspend fun collect(block: (Action) -> Unit) {
        actions.collectLatest(block)
    }

    suspend fun send(action: Action) {
        // Unbuffered emit drops actions when nobody collects and throws if collectors stall five
        // seconds.
        withTimeout(5.seconds) {
            actions.emit(action)
        }
    }
}
