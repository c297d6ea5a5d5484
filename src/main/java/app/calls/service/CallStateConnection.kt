/*
 * Exposes a bound service's call state as a flow. Until a CallServiceBinder arrives, serviceFlow
 * emits Connecting; after that it follows the binder's own state, and flatMapLatest switches over
 * whenever the binder changes. onServiceDisconnected leaves the last binder in place, so
 * isConnected stays true after a disconnect.
 */
package app.calls.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import call.room.ConnectionState
import app.phone.collectFirst
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

internal class CallStateConnection : ServiceConnection {
    private val binderState = MutableStateFlow<CallServiceBinder?>(null)

    val serviceFlow: Flow<ConnectionState> = binderState
        .flatMapLatest { binder ->
            binder?.state ?: flowOf(ConnectionState.Connecting)
        }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder of any other type stores null, which sends serviceFlow back to Connecting.
        binderState.value = service as? CallServiceBinder
    }

    override fun onServiceDisconnected(name: ComponentName?) = Unit

    suspend fun awaitBinder(): CallServiceBinder {
        return binderState.collectFirst()
    }

    val isConnected: Boolean
        get() = binderState.value != null
}
