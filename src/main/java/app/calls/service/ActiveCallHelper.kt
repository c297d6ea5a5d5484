package app.calls.service

import android.content.Context
import android.content.Intent
import chats.ChatInfo
import chats.ChatRepository2
import com.belbero.calls.service.CallService
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives access to the call currently held by [CallService].
 */
class ActiveCallHelper(private val context: Context) : ChatRepository2 {
    /**
     * Binds to [CallService] and returns the active call reported by its binder.
     * Gives up after two seconds.
     */
    override suspend fun fetchChatInfo(): ChatInfo? = withTimeoutOrNull(2000) {
        val connection = CallStateConnection()
        try {
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            context.bindService(Intent(context, CallService::class.java), connection, Context.BIND_AUTO_CREATE)

            connection
                .awaitBinder()
                .activeCall()
        } finally {
            // Also runs when the two-second timeout cancels the wait, so the binding is released
            // either way.
            context.unbindService(connection)
        }
    }

    // Asks the call service to hang up
    override suspend fun sync() {
        // Same action string that the notification's hang-up intent sends.
        context.startService(
            Intent(context, CallService::class.java)
                .setAction("com.belbero.calls.ACTION_HANG_UP"),
        )
    }
}
