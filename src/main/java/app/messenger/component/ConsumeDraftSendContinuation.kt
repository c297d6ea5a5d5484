/*
 * Stores a message key and, when invoked, hands it to the component's processTask.
 */
package app.messenger.component

import app.message.task.MessageKey
import kotlinx.coroutines.CoroutineScope

internal class ConsumeDraftSendContinuation(
    private val component: CommonSenderComponent,
    private val key: MessageKey
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        this.component.processTask(this.key)
    }
}
