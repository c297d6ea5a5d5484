/*
 * Shows which other users are typing in each chat. Each typing event from the socket is stored
 * with an expiry four seconds ahead, and a delayed check later removes it unless a newer event has
 * pushed that expiry back. whoTypes turns the live map into user names for one chat, and
 * reportTyping sends the current user's own typing signal.
 */
package com.belbero.socket

import android.os.SystemClock
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.TypingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.store.IdTokenStore
import app.store.UserStore
import app.store.latestId

/**
 * Tracks typing at chats.
 */
internal class TypingProvider : KoinComponent {
    private val socketClient: SocketClient by inject()
    private val userRepository: IdTokenStore by inject()
    /**
     * SupervisorJob keeps one failed launch, such as a removal check or an emit, from cancelling
     * the listener and the other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val timeoutMs = 4000L

    private val chatRepository: UserStore by inject()

    /**
     * Maps each typing event to the elapsedRealtime millis at which it expires, and an equal event
     * replaces the earlier expiry.
     */
    private val typers = MutableStateFlow<Map<TypingEvent, Long>>(emptyMap())

    init {
        socketClient.listenOn(
            scope,
            object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
                    if (event !is TypingEvent) {
                        return
                    }

                    // The user's own typing events are dropped, so they never see themselves
                    // typing.
                    if (event.userId == userRepository.latestId()) {
                        return
                    }

                    typers.update {
                        it + (event to SystemClock.elapsedRealtime() + timeoutMs)
                    }

                    maybeRemoveTyper(event)
                }
            },
        )
    }

    // Drops the typer only if its entry expired and was not refreshed in the meantime.
    private fun maybeRemoveTyper(event: TypingEvent) = scope.launch {
        // Example: an event at 1000 sets the expiry to 5000, and a repeat at 3000 moves it to
        // 7000. The check at about 5000 keeps the entry, and the check at about 7000 removes it.
        delay(timeoutMs)
        val now = SystemClock.elapsedRealtime()
        typers.update { current ->
            val expiresAt = current[event]
            if (expiresAt != null && expiresAt <= now) current - event else current
        }
    }

    fun reportTyping(chatId: Long) = scope.launch {
        val user = chatRepository.firstValue()
        socketClient.emitTyping(chatId, user.id, user.name ?: user.displayName)
    }

    fun whoTypes(chatId: Long) = typers.map {
        it.keys.filter { it.chatId == chatId }.map { it.userName }
    }
}
