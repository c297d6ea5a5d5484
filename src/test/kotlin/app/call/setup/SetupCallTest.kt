package app.call.setup

import app.di4.StubApi
import com.belbero.calls.service.CallService
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.callWhileLooping

/**
 * Setting up a call through the app's calls module: the setup view model loads the chat, the join
 * token and the room from the stub server, and joining starts and binds the call service with them.
 */
@RunWith(RobolectricTestRunner::class)
class SetupCallTest {
    private val api = StubApi()

    private fun <T> call(block: suspend () -> T): T = api.scope.callWhileLooping(block)

    @After
    fun tearDown() {
        api.stop()
    }

    @Test
    fun joiningStartsAndBindsTheCallService() {
        val owner = api.newWorkspaceOwner("ann@example.test")
        val chat = api.newChat(owner, "General")
        val koin = api.koin(owner)

        val viewModel = koin.get<SetupCallViewModel> { parametersOf(chat.id) }
        val token = call { viewModel.roomTokenState.filterNotNull().first() }
        val room = call { viewModel.roomState.filterNotNull().first() }
        assertEquals(token.roomId, room.id)
        assertFalse(room.isInProgress)  // nobody has joined it yet
        assertEquals(chat.id, call { viewModel.chatState.filterNotNull().first() }.id)

        call { viewModel.connect().join() }

        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = app.nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        assertEquals(token.token, started.getStringExtra("com.belbero.calls.EXTRA_TOKEN"))
        assertEquals(token.roomId, started.getLongExtra("com.belbero.calls.EXTRA_ROOM_ID", -1))
        assertEquals(chat.id, started.getLongExtra("com.belbero.calls.EXTRA_CHAT_ID", -1))
        assertEquals("General", started.getStringExtra("com.belbero.calls.EXTRA_CHAT_NAME"))
        // The view model binds to the service it started, to follow the call's state.
        assertTrue(app.boundServiceConnections.contains(viewModel.serviceConnection))
    }
}
