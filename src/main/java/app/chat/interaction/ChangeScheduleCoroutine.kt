/*
 * Forwards the chosen DateTime to the chat view model as the new scheduled send time.
 */
package app.chat.interaction

import kotlinx.coroutines.CoroutineScope
import org.joda.time.DateTime

internal class ChangeScheduleCoroutine(
    private val chat: ChatViewModel,
    private val time: DateTime
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        chat.scheduleSendAt(time)
    }
}
