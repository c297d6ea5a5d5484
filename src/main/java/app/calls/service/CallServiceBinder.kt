package app.calls.service

import Gi.i_2
import android.os.Binder
import call.room.ConnectionState
import chats.ChatInfo

/**
 * Binder for the call service.
 */
class CallServiceBinder(
    val state: i_2<ConnectionState>,
    val activeCall: suspend () -> ChatInfo?,
) : Binder()
