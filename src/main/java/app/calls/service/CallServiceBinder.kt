package app.calls.service

import android.os.Binder
import call.room.ConnectionState
import chats.ChatInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * Binder for the call service.
 */
class CallServiceBinder(
    val state: StateFlow<ConnectionState>,
    val activeCall: suspend () -> ChatInfo?,
) : Binder()
