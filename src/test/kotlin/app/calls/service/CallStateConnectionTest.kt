/*
 * Tests CallStateConnection as a ServiceConnection bound through Robolectric's shadow application,
 * which hands back the binder registered for the call service's component name. Before binding,
 * the connection reports that it is not connected, and its serviceFlow yields Connecting. Once the
 * main looper runs the bind callback, a CallServiceBinder becomes reachable through awaitBinder,
 * along with its active call, and the connection follows that binder's state flow. When the bind
 * returns any other binder, the connection stays in Connecting.
 */
package app.calls.service

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Looper
import call.room.ConnectionState
import chats.ChatInfo
import io.livekit.android.events.DisconnectReason
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Binding to the call service the way ActiveCallHelper does, and reading its state and call. */
@RunWith(RobolectricTestRunner::class)
class CallStateConnectionTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val service = ComponentName(context, "com.belbero.calls.service.CallService")

    @Test
    fun bindingGivesTheServiceStateAndActiveCall() = runBlocking {
        val state = MutableStateFlow<ConnectionState>(ConnectionState.Connecting)
        val call = ChatInfo(userId = 7, roomId = 11, chatId = 5, chatName = "Team")
        // The binder holds the same state flow the test later changes, and the lambda supplies the
        // call returned by activeCall.
        val binder = CallServiceBinder(state) { call }
        shadowOf(context).setComponentNameAndServiceForBindService(service, binder)

        val connection = CallStateConnection()
        assertFalse(connection.isConnected)
        assertEquals(ConnectionState.Connecting, connection.serviceFlow.first())

        assertTrue(context.bindService(Intent().setComponent(service), connection, Context.BIND_AUTO_CREATE))
        // Robolectric delivers onServiceConnected on the main looper. Without idling it here, the
        // connection would still be unconnected at the next assertion.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(connection.isConnected)
        val bound = connection.awaitBinder()
        assertSame(binder, bound)
        assertSame(call, bound.activeCall())

        // The connection follows the service's state as it changes.
        val failed = ConnectionState.Failed(DisconnectReason.CLIENT_INITIATED)
        state.value = failed
        assertSame(failed, connection.serviceFlow.first())
        context.unbindService(connection)
    }

    @Test
    fun aBinderOfAnotherServiceKeepsConnecting() = runBlocking {
        // The bind here returns a plain Binder, not a CallServiceBinder.
        shadowOf(context).setComponentNameAndServiceForBindService(service, Binder())

        val connection = CallStateConnection()
        context.bindService(Intent().setComponent(service), connection, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(connection.isConnected)
        assertEquals(ConnectionState.Connecting, connection.serviceFlow.first())
    }
}
