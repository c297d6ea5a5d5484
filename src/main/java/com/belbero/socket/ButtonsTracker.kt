/*
 * Tracks button presses that wait for a socket callback. registerPending adds an entry with a
 * fresh UUID and starts a 10-second tagged job that drops it. A callback for that UUID removes the
 * entry and cancels the job. An "ok" callback for a pending UUID also opens a 5-second window in
 * which later events for the same UUID are accepted. A view.open event accepted this way hands its
 * form to FormStore, and events for unknown UUIDs are ignored.
 */
package com.belbero.socket

import coroutines.CoroutineTagContext
import coroutines.cancelByTag
import coroutines.getTagged
import coroutines.launchTagged
import com.belbero.socket.model.ButtonCallbackEvent
import com.belbero.socket.model.NotificationEvent
import app.socket2.PendingAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

class ButtonsTracker : KoinComponent {
    private val socket by inject<SocketClient>()
    private val formStore by inject<FormStore>()

    private val scope = CoroutineScope(Dispatchers.Default + CoroutineTagContext())

    val pendingFlow = MutableStateFlow(setOf<PendingAction>())

    init {
        socket.listenOn(scope, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (event !is ButtonCallbackEvent) return

                // A malformed uuid string makes fromString throw, and the exception leaves handle.
                val uuid = UUID.fromString(event.uuid)

                if (event.type == "ok" && pendingFlow.value.any { it.uuid == uuid }) {
                    // While this tagged job lives, later events for the same UUID, such as
                    // view.open, still pass the check below. It starts before the check drops the
                    // pending action: each event's listeners run concurrently, so a view.open
                    // handled alongside this "ok" finds the one or the other.
                    scope.launchTagged("maybe_form_$uuid") {
                        delay(5_000)
                    }
                }

                // The event goes on only if it removed a pending entry or the 5-second window for
                // its UUID is still running.
                if (
                    !removePending(uuid)
                    && scope.getTagged("maybe_form_$uuid") == null
                ) return

                if (event.type == "view.open" && event.viewId != null && event.view != null) {
                    formStore.putForm(event.viewId, event.view)
                }
            }
        })
    }

    fun getActions(messageId: Long): List<String> {
        // Returns every pending action for the message in set order, and an empty list when none
        // is pending.
        return pendingFlow.value.filter { it.messageId == messageId }.map { it.action }
    }

    fun registerPending(messageId: Long, action: String): UUID {
        val uuid = UUID.randomUUID()
        val pending = PendingAction(uuid, messageId, action)

        pendingFlow.update { current -> current + pending }

        scope.launchTagged("button_$uuid") {
            delay(10_000)
            removePending(uuid)
        }

        return uuid
    }

    /**
     * Returns false and changes nothing when the UUID is not pending.
     */
    fun removePending(uuid: UUID): Boolean {
        val pendingValue = pendingFlow.value

        val pending = pendingValue.find { it.uuid == uuid } ?: return false

        pendingFlow.update { current -> current - pending }

        // Cancels the 10-second timeout so it does not call removePending again later.
        scope.cancelByTag("button_$uuid")

        return true
    }
}
