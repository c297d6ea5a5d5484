package app.calls.screen

import app.call.setup.SetupCallViewModel
import app.di4.StubApi
import com.belbero.calls.service.CallService
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.callWhileLooping

/**
 * The call screen's state as CallActivity makes it (callsModule's call scope): the chat and the
 * room from the stub server, no participants and the mic off until the service's room connects,
 * and the hang-up control sent to the call service.
 */
@RunWith(RobolectricTestRunner::class)
class CallViewModelTest {
    private val api = StubApi()

    private fun <T> call(block: suspend () -> T): T = api.scope.callWhileLooping(block)

    @After
    fun tearDown() {
        api.stop()
    }

    @Test
    fun theCallScreenLoadsChatAndRoomAndHangsUpThroughTheService() {
        val owner = api.newWorkspaceOwner("ivy@example.test")
        val chat = api.newChat(owner, "Standup")
        val koin = api.koin(owner)
        val roomId = call { koin.get<SetupCallViewModel> { parametersOf(chat.id) }.roomTokenState.filterNotNull().first() }.roomId

        val scope = koin.getOrCreateScope("call:${chat.id}", named(CallViewModel::class.java.name))
        val viewModel = scope.get<CallViewModel> { parametersOf(chat.id, roomId) }

        assertEquals("Standup", call { viewModel.chat.first() }.name)
        assertEquals(roomId, call { viewModel.videoRoom.filterNotNull().first() }.id)
        assertEquals(emptyList<Any>(), viewModel.participants.let { call { it.first() } })
        assertFalse(viewModel.audioEnabled.value)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        viewModel.leave()
        val hangUp = app.nextStartedService
        assertEquals(CallService::class.java.name, hangUp.component?.className)
        assertEquals("com.belbero.calls.ACTION_HANG_UP", hangUp.action)
        scope.close()
    }
}
